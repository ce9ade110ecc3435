/*
 * Holds a registry of file handlers keyed by file type, with one shared instance created eagerly
 * when the class loads. The constructor registers a handler under the key "java"; getHandlers
 * exposes the map itself.
 */
package com.zalmevik.messagegen.util.handler;

import com.zalmevik.messagegen.util.handler.imp.GenJavaFileHandler;

import java.util.HashMap;

/**
 * 文件处理中心，用于注册不同的文件类型处理器
 */
public class GenFileFactory {

	private HashMap<String, GenFileHandler> handlers = new HashMap<String, GenFileHandler>();

	private static GenFileFactory server = new GenFileFactory();

	public static GenFileFactory getInstance() {
		return server;
	}

	public GenFileFactory() {
		handlers.put("java", new GenJavaFileHandler());

	}

	public HashMap<String, GenFileHandler> getHandlers() {
		return handlers;
	}

	public void setHandlers(HashMap<String, GenFileHandler> handlers) {
		this.handlers = handlers;
	}

}
