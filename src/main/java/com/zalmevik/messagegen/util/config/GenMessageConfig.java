/*
 * Holds the settings of one generation config: a name, a target type, the template directory, a
 * package prefix, the projects that receive beans, messages and handlers, the message pool class
 * and its location, and the message types for which messages and handlers are generated. Each
 * property is a plain getter and setter pair with no validation and no defaults.
 */
package com.zalmevik.messagegen.util.config;

import java.util.List;

/**
 * 生成配置，项目根目录下genmessage.xml中的一个config
 */
public class GenMessageConfig {

	// 配置名称
	private String name;
	// 生成类型：java、as
	private String type;
	// 模板目录，消息文件所在项目中的目录
	private String ftlPath;
	// 包名前缀
	private String rootPath;
	// bean所在项目
	private String beanProjectName;
	// message所在项目
	private String messageProjectName;
	// handler所在项目
	private String handlerProjectName;
	// 消息池类
	private String messagePool;
	// 消息池所在项目
	private String messagePoolPath;
	// 生成message的消息类型
	private List<String> genMessageTypes;
	// 生成handler的消息类型
	private List<String> genHandlerTypes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFtlPath() {
		return ftlPath;
	}

	public void setFtlPath(String ftlPath) {
		this.ftlPath = ftlPath;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getBeanProjectName() {
		return beanProjectName;
	}

	public void setBeanProjectName(String beanProjectName) {
		this.beanProjectName = beanProjectName;
	}

	public String getMessageProjectName() {
		return messageProjectName;
	}

	public void setMessageProjectName(String messageProjectName) {
		this.messageProjectName = messageProjectName;
	}

	public String getHandlerProjectName() {
		return handlerProjectName;
	}

	public void setHandlerProjectName(String handlerProjectName) {
		this.handlerProjectName = handlerProjectName;
	}

	public String getMessagePool() {
		return messagePool;
	}

	public void setMessagePool(String messagePool) {
		this.messagePool = messagePool;
	}

	public String getMessagePoolPath() {
		return messagePoolPath;
	}

	public void setMessagePoolPath(String messagePoolPath) {
		this.messagePoolPath = messagePoolPath;
	}

	/**
	 * Both type lists have no default and read as null until their setters run.
	 */
	public List<String> getGenMessageTypes() {
		return genMessageTypes;
	}

	/**
	 * The given list is stored as is, so later changes to it show through the getter.
	 */
	public void setGenMessageTypes(List<String> genMessageTypes) {
		this.genMessageTypes = genMessageTypes;
	}

	public List<String> getGenHandlerTypes() {
		return genHandlerTypes;
	}

	public void setGenHandlerTypes(List<String> genHandlerTypes) {
		this.genHandlerTypes = genHandlerTypes;
	}
}
