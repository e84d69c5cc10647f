/*
 * Converts JSON text to typed objects and objects back to text through one codehaus Jackson
 * ObjectMapper. Jackson's checked IOException is rethrown as an unchecked IllegalArgumentException
 * that keeps the message and cause.
 */
package cn.pc.sns.cache;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * JSON 文本与对象之间的转换, 共用一个 ObjectMapper
 */
public class CacheParser3 {

	/**
	 * An ObjectMapper is thread-safe once configured, so one instance serves every call.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * @throws IllegalArgumentException 文本不能解析为 type 时
	 */
	public <T> T parse(String json, TypeReference<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String unparse(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
