package ${package}.handler;

<#list imports as item>
import ${item};
</#list>

/**
 * ${explain}
 */
public class ${className}Handler {

	// 处理${explain}
	public void action(${className}Message message) {
		// TODO 处理消息
	}
}
