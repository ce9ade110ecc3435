/*
 * Mutable data holder for a named entity read from a message file: its package, name, description
 * and an ordered list of fields.
 */
package com.zalmevik.messagegen.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息实体
 */
public class Bean {

	// 包名
	private String packageName;
	// 实体名称
	private String beanName;
	// 实体说明
	private String explain;
	// 字段
	private List<Field> fields = new ArrayList<Field>();

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	/**
	 * There is no setter, so callers add fields to this returned list directly, as the loader
	 * does.
	 */
	public List<Field> getFields() {
		return fields;
	}
}
