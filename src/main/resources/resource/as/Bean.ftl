<#-- 消息文件中的Java类型对应的AS3类型 -->
<#assign asTypes = {"byte": "int", "short": "int", "int": "int", "long": "Number", "float": "Number", "double": "Number", "boolean": "Boolean", "String": "String"}>
package ${package}.bean
{
<#list imports as item>
	import ${item};
</#list>

	/**
	 * ${explain}
	 */
	public class ${className}
	{
<#list fields as field>
		// ${field.explain}
		private var _${field.name}:${asTypes[field.className]!field.className};
</#list>

		public function ${className}()
		{
		}
<#list fields as field>

		public function get ${field.name}():${asTypes[field.className]!field.className}
		{
			return _${field.name};
		}

		public function set ${field.name}(value:${asTypes[field.className]!field.className}):void
		{
			_${field.name} = value;
		}
</#list>
	}
}
