/*
 * Mutable holder of one int overwrite choice, so steps sharing one instance see each other's
 * updates.
 */
package com.zalmevik.messagegen.util.handler;

/**
 * 文件已存在时用户的选择，在生成bean、message、handler之间传递
 */
public class OverWriteType {

	// 0: 逐个询问，1: 全部覆盖，2: 全部不覆盖，3: 取消
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
