/*
 * Plain holder for one message pool entry, pairing a numeric id and a name with message and
 * handler class names kept as strings; each property has a getter and setter with no checks.
 */
package com.zalmevik.messagegen.bean;

/**
 * 消息池中的一条注册信息
 */
public class Catalog {

	// 消息编号
	private int id;
	// 消息名称
	private String name;
	// 消息类
	private String message;
	// 消息处理类
	private String handler;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}
}
