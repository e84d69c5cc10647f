/*
 * Holds one service reply as a code, a message and the result text.
 */
package cn.pc.util;

/**
 * 服务调用的标准回应: code 为 0 表示成功, result 为回应的文本
 */
public class JsonResult {

	private int code;
	private String message;
	private String result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * JsonClientTest compares this exact text, for example JsonClient{code=3, message=m, result=r}
	 * style output, so changing the format breaks that test.
	 */
	@Override
	public String toString() {
		return "JsonResult{code=" + code + ", message=" + message + ", result=" + result + "}";
	}
}
