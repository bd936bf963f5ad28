/*
 * Adds a typed data payload to what ReturnCode supplies.
 */
package com.zenlador.web.core;

/** 
 * @描述：返回结果编码接口
 */
public interface ReturnValue<T> extends ReturnCode{
	
	/**
	 * Payload type comes from each implementer's T.
	 */
	public T getData();
	
	
}
