package com.zalmevik.messagegen.util.handler;

import com.zalmevik.messagegen.util.config.GenMessageConfig;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;

/**
 * The contents of params are set by the caller; the message dialog passes three Booleans.
 */
public interface GenFileHandler {

	/**
	 * 处理
	 * 
	 * @param shell
	 *            当前shell对象
	 * @param selection
	 *            选中的项目
	 * @param genMessageConfig
	 *            配置
	 * @param params
	 *            附加参数
	 */
	public void action(Shell shell, ISelection selection,
			GenMessageConfig genMessageConfig, Object[] params);
}
