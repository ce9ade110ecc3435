package ${package}.message;
<#if imports?size gt 0>

</#if>
<#list imports as item>
import ${item};
</#list>

/**
 * ${explain}
 */
public class ${className}Message {

	// 消息编号
	public static final int ID = ${messageId?c};
	// 消息队列
	public static final String QUEUE = ${messageQueue!"null"};
	// 服务器
	public static final String SERVER = ${messageServer!"null"};
<#list fields as field>

	// ${field.explain}
	private ${field.className} ${field.name};
</#list>

	public int getId() {
		return ID;
	}
<#list fields as field>

	public ${field.className} get${field.name?cap_first}() {
		return ${field.name};
	}

	public void set${field.name?cap_first}(${field.className} ${field.name}) {
		this.${field.name} = ${field.name};
	}
</#list>
}
