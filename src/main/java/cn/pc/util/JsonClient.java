/*
 * Sends HTTP requests through the injected template and turns each text reply into a JsonResult. A
 * reply that starts with {"code": is parsed by the injected parser, and any other reply is stored
 * raw as the result. getHttpJsonResult, get and post are the transport layer. The newsfeed,
 * sysnotice and weibo helpers serialize a content map to JSON, then either send a GET to an
 * interface page or post it, wrapped in an envelope, to a queue URL. sendWeibo first fetches user
 * settings through getSetting and sends only if some setting entry is enabled.
 */
package cn.pc.util;

import cn.pc.sns.cache.CacheParser3;
import cn.pconline.r.client.EntityBuilder;
import cn.pconline.r.client.RClient;
import cn.pconline.r.client.ResponseExtractor;
import cn.pconline.r.client.SimpleHttpTemplate;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;

public class JsonClient {

	@Autowired
	SimpleHttpTemplate simpleHttpTemplate;
	@Autowired
	CacheParser3 cacheParser;
	@Autowired
	RClient rClient;

	/**
	 * Picks the route newsfeed takes: true sends a GET to the interface page, false (the default)
	 * posts to the queue URL; sysnotice ignores it.
	 */
	boolean directToBIP = false;

	public void setDirectToBIP(boolean directToBIP) {
		this.directToBIP = directToBIP;
	}
	
	/**
	 * 对于不标准、不规范的回应,返回符合标准的json
	 * @param url
	 * @return
	 */
	public JsonResult getHttpJsonResult(String url){
		// Unlike get and post, this never throws: any failure becomes a -1 message, and an empty
		// reply becomes a result of "" because it fails the prefix test.
		String result = "";
		try {
			// The extractor turns any non-200 status into an IOException carrying the status line,
			// and the catch below converts that; a 200 body is read whole as text.
			result = simpleHttpTemplate.get(url, null, new ResponseExtractor<String>() {
				@Override
				public String extractData(HttpResponse response) throws IOException {
					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == 200) {
						return EntityUtils.toString(response.getEntity());
					} else {
						throw new IOException(statusLine.toString());
					}

				}
			});
			result = result.trim();
			//等于0不一定是标准的json回应
			if (result.indexOf("{\"code\":") == 0) {//这里将json转换为使用和调用服务一样的JsonResult类
				JsonResult json = cacheParser.parse(result, new TypeReference<JsonResult>() {	});
				return json;
			} else {
				JsonResult json = new JsonResult();
				json.setResult(result);
				return json;
			}
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, "接口调用出错");
			return json;
		}
	}
	
	/**
	 * 以post方式提交参数,并将回应转换为JsonResult
	 * 
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public JsonResult post(String url, Map<String, Object> params) throws Exception {
		// Params are sent as a form entity; a non-200 status escapes this method as an
		// IOException.
		String result = simpleHttpTemplate.post(url, null, new ResponseExtractor<String>() {
			@Override
			public String extractData(HttpResponse response) throws IOException {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				} else {
					throw new IOException(statusLine.toString());
				}

			}
		}, EntityBuilder.entity().params(params).build());

		// A null or whitespace-only reply is rejected here instead of being wrapped.
		if (result == null || result.trim().length() == 0) {
			throw new Exception("返回空结果集,提交有误!");
		}
		result = result.trim();
		if (result.indexOf("{\"code\":") == 0) {
			JsonResult json = cacheParser.parse(result, new TypeReference<JsonResult>() {	});
			return json;
		} else {
			JsonResult json = new JsonResult();
			json.setResult(result);
			return json;
		}
	}

	public JsonResult get(String url, Map<String, Object> params) throws Exception {
		// params must not be null; an empty map leaves the URL untouched.
		if (!params.isEmpty()) {
			StringBuilder sd = new StringBuilder(url);
			// A ? is added only when the URL has none, and every pair is prefixed with &, so x.jsp
			// with {a:1} becomes x.jsp?&a=1; values are GBK-encoded, names are not, and pair order
			// follows the map's iteration.
			if (url.lastIndexOf("?") == -1) {
				sd.append("?");
			}
			for (String name : params.keySet()) {
				sd.append("&").append(name).append("=")
						.append(URLEncoder.encode(String.valueOf(params.get(name)), "GBK"));
			}
			url = sd.toString();
		}

		String result = simpleHttpTemplate.get(url, null, new ResponseExtractor<String>() {
			@Override
			public String extractData(HttpResponse response) throws IOException {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity());
				} else {
					throw new IOException(statusLine.toString());
				}

			}
		});
		if (result == null || result.trim().length() == 0) {
			throw new Exception("返回空结果集,提交有误!");
		}
		result = result.trim();
		if (result.indexOf("{\"code\":") == 0) {
			JsonResult json = cacheParser.parse(result, new TypeReference<JsonResult>() {	});
			return json;
		} else {
			JsonResult json = new JsonResult();
			json.setResult(result);
			return json;
		}
	}

	/**
	 * Routing depends only on directToBIP, and both routes return a JsonResult instead of
	 * throwing.
	 */
	public JsonResult newsfeed(String intfaceUrl,long accountId,long typeId, Map<String, Object> contents) {
		if (directToBIP) {
			return newsfeedByDirect(intfaceUrl, accountId, typeId, contents);
		} else {
			return newsfeedByHttpsqs(intfaceUrl, accountId, typeId, contents);
		}
	}

	public JsonResult newsfeedByDirect(String bipUrl,long accountId,long typeId, Map<String, Object> contents) {
		// The whole content map becomes one JSON string sent as the content parameter.
		String jsonContent = cacheParser.unparse(contents);
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("accountId", accountId);
		params.put("typeId", typeId);
		params.put("content", jsonContent);
		try {
			params.put("act", "create");
			JsonResult json = get(bipUrl+"/intf/newsfeed.jsp",params);
			return json;
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	
	public JsonResult newsfeedByHttpsqs(String httpsqsUrl,long accountId, long typeId, Map<String, Object> contents) {
		return bipByHttpsqs(httpsqsUrl,accountId,typeId,"createNewsfeed",contents);
	}
	
	public JsonResult weiboByHttpsqs(String httpsqsUrl,long accountId, long typeId, Map<String, Object> contents) {
		return bipByHttpsqs(httpsqsUrl,accountId,typeId,"createWeibo",contents);
	}
	
	/**
	 * Shared by the newsfeed and weibo queue sends, which differ only in actionType.
	 */
	public JsonResult bipByHttpsqs(String httpsqsUrl,long accountId, long typeId, String actionType,Map<String, Object> contents) {
		String jsonContent = cacheParser.unparse(contents);

		Map<String, Object> msg = new HashMap<String, Object>(4);
		msg.put("act", "create");
		msg.put("accountId", accountId);
		msg.put("typeId", typeId);
		msg.put("content", jsonContent);
		Map<String, Object> dataMap = new HashMap<String, Object>(3);
		dataMap.put("appName", "bip");
		dataMap.put("actionType", actionType);
		dataMap.put("msg", msg);

		// The posted data is JSON of {appName, actionType, msg}, and msg.content is itself JSON
		// text, so content is encoded twice.
		String data = cacheParser.unparse(dataMap);
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("data", data);
		try {//阻塞
			JsonResult json = post(httpsqsUrl, params);
			return json;
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	
	
	/**
	 * Always takes the queue route, whatever directToBIP says.
	 */
	public JsonResult sysnotice(String intfaceUrl,long senderId,long accountId,long typeId,Map<String, Object> contents) {
		return sysnoticeByHttpsqs(intfaceUrl,senderId,accountId,typeId,contents);
	}
	
	/**
	 * Mirrors newsfeedByDirect, adding senderId and targeting sysnotice.jsp.
	 */
	public JsonResult sysnoticeByDirect(String intfaceUrl,long senderId,long accountId,long typeId,Map<String, Object> contents) {
		String jsonContent = cacheParser.unparse(contents);
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("accountId", accountId);
		params.put("senderId", senderId);
		params.put("typeId", typeId);
		params.put("content", jsonContent);
		try {
			params.put("act", "create");
			JsonResult json = get(intfaceUrl+"/intf/sysnotice.jsp",params);
			return json;
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	
	public JsonResult sysnoticeByHttpsqs(String httpsqsUrl,long senderId,long accountId,long typeId,Map<String, Object> contents) {
		String jsonContent = cacheParser.unparse(contents);

		Map<String, Object> msg = new HashMap<String, Object>(3);
		msg.put("act", "create");
		msg.put("accountId", accountId);
		msg.put("typeId", typeId);
		msg.put("content", jsonContent);
		// Compared with bipByHttpsqs, msg also carries senderId and actionType is fixed to
		// createSysnotice.
		msg.put("senderId", senderId);
		Map<String, Object> dataMap = new HashMap<String, Object>(2);
		dataMap.put("appName", "bip");
		dataMap.put("actionType", "createSysnotice");
		dataMap.put("msg", msg);

		String data = cacheParser.unparse(dataMap);
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("data", data);
		try {
			JsonResult json = post(httpsqsUrl, params);
			return json;
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	
	public Map<String,Object> json2Map(String json){
		// Both rejected input and unparseable input give Collections.emptyMap(), which is
		// immutable, so callers cannot tell the cases apart and must not add to the result.
		if (T.isBlank(json)) {
			return Collections.emptyMap();
		}
		try {
			Map<String, Object> params = cacheParser.parse(json, new TypeReference<Map<String,Object>>() {});
			return params;
		} catch (Exception e) {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * @param settingUrl 用户设置接口地址
	 * @param intfaceUrl 微博接口地址
	 * @param accountId 
	 * @param groupName  用户默认值
	 * @param typeId
	 * @param contents
	 * @return
	 */
	public JsonResult sendWeibo(String settingUrl,String intfaceUrl,long accountId,String groupName,long typeId, Map<String, Object> contents)
	{
		JsonResult jr = new JsonResult();
		// A null contents is refused before any request is made.
		if (contents == null) {
			jr.setMessage(-1, "内容不能为空");
			return jr;
		}
		
		//验证用户权限及授权
		Map<String,Object> settingParam = new HashMap<String,Object>();
		settingParam.put("accountId", accountId);
		settingParam.put("genName", groupName);
		settingParam.put("bolLogin", 0); // 要请求用户设置
		Map<String,Object> userSetting = getSetting(settingUrl, settingParam);
		// getSetting returns null for a null URL or any failure, so those cases also end here.
		if (userSetting == null || userSetting.isEmpty()) {
			jr.setMessage(-1, "没有用户配置");
			return jr;
		}else{
			// The result entry is cast to a list of maps; each map visited needs a Boolean
			// settingStatus, because the cast and unboxing throw otherwise and nothing here
			// catches it.
			List<Map<String,Object>> typeList = (List<Map<String,Object>>)userSetting.get("result");
			if (typeList != null) {
				for (Map<String,Object> map : typeList) {
					// The first enabled entry triggers exactly one send; if no entry is enabled or
					// the list is null, jr is returned as a fresh JsonResult with nothing set.
					if((Boolean)map.get("settingStatus"))
					{
						// This writes into the caller's map, which keeps the setting key after the
						// call.
						contents.put("setting", typeList);
						jr = weiboByHttpsqs(intfaceUrl, accountId, typeId, contents);
						break;
					}
				}
			}
			return jr;
		}
		
	}

	public Map<String,Object> getSetting(String settingUrl,Map<String,Object> settingParam){
		if (settingUrl==null) {
			return null;
		}
		JsonResult jsonResult = null;
		Map<String, Object> resultMap = null;
		try {
			// A reply that lacks the {"code": prefix lands in result as raw text, which is then
			// parsed as a JSON object; an enveloped reply must carry a JSON string in result.
			jsonResult = post(settingUrl, settingParam);
			if(jsonResult ==null || jsonResult.getResult()==null)
				throw new Exception(String.valueOf(jsonResult));
			resultMap = cacheParser.parse(jsonResult.getResult(),new TypeReference<Map<String, Object>>() {	});
		} catch (Exception e) {
			// Errors are only printed, and null is returned, which sendWeibo treats as no user
			// settings.
			e.printStackTrace();
		} 
		return resultMap;
	}
	
}
