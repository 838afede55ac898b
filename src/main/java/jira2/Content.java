/*
 * Models one block of a rich text document: a block type plus an optional list of TextContent
 * runs. Description.Companion.fromText builds one of these with type paragraph and a single run.
 * equals, hashCode and toString use both fields, and list comparison follows the list's own
 * element-by-element equals.
 */
package jira2;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Content
{
	@NotNull
	public final String type;
	@Nullable
	public final List<TextContent> content;

	public Content(@NotNull String type, @Nullable List<TextContent> content)
	{
		Intrinsics.checkNotNullParameter(type, "type");
		this.type = type;
		this.content = content;
	}

	/**
	 * Bit 2 of mask leaves the block without runs, so mask 2 yields null content regardless of the
	 * list passed.
	 */
	public Content(String type, List content, int mask, DefaultConstructorMarker marker)
	{
		this(type, (mask & 2) != 0 ? null : content);
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static Content copy$default(Content source, String type, List content, int mask, Object marker)
	{
		// Example: mask 1 keeps the current block type and takes the passed list of runs.
		return source.copy((mask & 1) != 0 ? source.type : type, (mask & 2) != 0 ? source.content : content);
	}

	@NotNull
	public final String getType()
	{
		return this.type;
	}

	@Nullable
	public final List<TextContent> getContent()
	{
		return this.content;
	}

	@NotNull
	public final Content copy(@NotNull String type, @Nullable List<TextContent> content)
	{
		Intrinsics.checkNotNullParameter(type, "type");
		return new Content(type, content);
	}

	@Nullable
	public final List<TextContent> component2()
	{
		return this.content;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof Content))
			return false;
		Content that = (Content)other;
		if(!Intrinsics.areEqual(this.type, that.type))
			return false;
		if(!Intrinsics.areEqual(this.content, that.content))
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
		int typeHash = this.type.hashCode();
		// A missing list hashes to 0 while an empty list hashes to 1 under the List contract, so
		// null and empty content neither hash alike nor compare equal.
		int contentHash = this.content == null ? 0 : this.content.hashCode();
		return typeHash * 31 + contentHash;
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRAContent(type=" + this.type + ", content=" + this.content + ")";
	}
}
