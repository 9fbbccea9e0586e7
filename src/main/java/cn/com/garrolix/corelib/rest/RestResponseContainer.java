package cn.com.garrolix.corelib.rest;

import cn.com.garrolix.corelib.model.Bean_Response;

/**
 * A server answer in the envelope {"ErrorCode":0,"Message":"","Data":...}.
 */
public class RestResponseContainer<T> extends Bean_Response<T> {
}
