/*
 * Models one run of text inside a Content block as a type plus the text itself, and both are
 * required. Description.Companion.fromText creates runs of type text, and equals, hashCode and
 * toString use both fields.
 */
package jira2;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TextContent
{
	@NotNull
	public final String type;
	@NotNull
	public final String text;

	/**
	 * Throws if either argument is null; an empty text is accepted.
	 */
	public TextContent(@NotNull String type, @NotNull String text)
	{
		Intrinsics.checkNotNullParameter(type, "type");
		Intrinsics.checkNotNullParameter(text, "text");
		this.type = type;
		this.text = text;
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static TextContent copy$default(TextContent textContent, String type, String text, int mask, Object marker)
	{
		// Example: mask 1 keeps the type and takes the new text; mask 3 returns an equal copy.
		return textContent.copy((mask & 1) != 0 ? textContent.type : type, (mask & 2) != 0 ? textContent.text : text);
	}

	@NotNull
	public final String getType()
	{
		return this.type;
	}

	@NotNull
	public final String getText()
	{
		return this.text;
	}

	@NotNull
	public final TextContent copy(@NotNull String type, @NotNull String text)
	{
		Intrinsics.checkNotNullParameter(type, "type");
		Intrinsics.checkNotNullParameter(text, "text");
		return new TextContent(type, text);
	}

	@NotNull
	public final String component2()
	{
		return this.text;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof TextContent))
			return false;
		TextContent textContent = (TextContent)other;
		if(!Intrinsics.areEqual(this.type, textContent.type))
			return false;
		if(!Intrinsics.areEqual(this.text, textContent.text))
			return false;
		return true;
	}

	@NotNull
	public final String component1()
	{
		return this.type;
	}

	@Override
	public int hashCode()
	{
		// Combines type and then text with factor 31, in the same field order that equals checks.
		return this.type.hashCode() * 31 + this.text.hashCode();
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRATextContent(type=" + this.type + ", text=" + this.text + ")";
	}
}
