/*
 * Formatter that wraps an attribute value in HTML italic tags and supplies a documentation block
 * describing that behaviour.
 */
package RalneMex;

public class ItalicFormatter extends FormatterBase implements Formatter {

	@Override
	public String getDocumentation() {
		return new StringBuilder()
				.append("<rsb:info title='[rss:attr | ").append(StringUtil.getShortName(this)).append("()]'")
				.append(" desc='Renders the text represented by the attribute value in italics.'>")
				.append("<ns prefix=HTML ")
				.append("            name=http://www.formatters.example/formatters/html />")
				.append("<output desc='The text rendered in italic typeface.' />").append("</rsb:info>").toString();
	}

	@Override
	public String format(String value, String[] args) throws ProcessingException { 
		// The args are ignored and the value is concatenated as is, so a null value yields
		// <i>null</i>.
		return "<i>" + value + "</i>";
	}
}
