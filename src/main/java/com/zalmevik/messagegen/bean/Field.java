/*
 * Describes one field of an entity or message with three plain strings: a type name, a field name
 * and a description, all set without checks.
 */
package com.zalmevik.messagegen.bean;

/**
 * 消息字段
 */
public class Field {

	// 字段类型
	private String className;
	// 字段名称
	private String name;
	// 字段说明
	private String explain;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}
}
