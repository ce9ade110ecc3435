/*
 * Holds one message definition: numeric id, package, name, direction type such as CS or SC,
 * description, optional queue and server, and an ordered field list filled in place.
 */
package com.zalmevik.messagegen.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息
 */
public class Message {

	// 消息编号
	private int id;
	// 包名
	private String packageName;
	// 消息名称
	private String messageName;
	// 消息类型，如CS、SC
	private String type;
	// 消息说明
	private String explain;
	// 消息队列，没有时为null
	private String queue;
	// 服务器，没有时为null
	private String server;
	// 字段
	private List<Field> fields = new ArrayList<Field>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getMessageName() {
		return messageName;
	}

	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public String getQueue() {
		return queue;
	}

	/**
	 * Queue and server stay null unless set, and the loader sets them only when the attribute
	 * exists, so null means absent while an empty string means present but blank.
	 */
	public void setQueue(String queue) {
		this.queue = queue;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Returns the live list, since there is no setter.
	 */
	public List<Field> getFields() {
		return fields;
	}
}
