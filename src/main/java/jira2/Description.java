/*
 * Represents a rich text document body as a type name, a version number and a list of Content
 * blocks, each holding TextContent runs. The Companion's fromText wraps plain text into this
 * three-level tree and relies on the masked constructor to supply the defaults doc and 1. equals
 * and hashCode compare all three fields, with blocks compared in order.
 */
package jira2;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Description
{
	/**
	 * Single shared instance through which fromText is reached.
	 */
	@NotNull
	public static final Description.Companion Companion = new Description.Companion((DefaultConstructorMarker)null);
	@NotNull
	public final String type;
	public final int version;
	@NotNull
	public final List<Content> content;

	public Description(@NotNull String type, int version, @NotNull List<Content> content)
	{
		Intrinsics.checkNotNullParameter(type, "type");
		Intrinsics.checkNotNullParameter(content, "content");
		this.type = type;
		this.version = version;
		this.content = content;
	}

	/**
	 * Bit 1 replaces type with doc and bit 2 replaces version with 1, while the content list is
	 * always taken as passed. Mask 3 applies both defaults, which is how fromText uses it.
	 */
	public Description(String type, int version, List content, int mask, DefaultConstructorMarker marker)
	{
		this((mask & 1) != 0 ? "doc" : type, (mask & 2) != 0 ? 1 : version, content);
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static Description copy$default(Description description, String type, int version, List content,
	                                       int mask, Object marker)
	{
		// Bit 4 keeps the current block list; for example, mask 6 keeps the version and blocks and
		// takes the new type.
		return description.copy((mask & 1) != 0 ? description.type : type,
		                        (mask & 2) != 0 ? description.version : version,
		                        (mask & 4) != 0 ? description.content : content);
	}

	@NotNull
	public final String getType()
	{
		return this.type;
	}

	public final int getVersion()
	{
		return this.version;
	}

	@NotNull
	public final List<Content> getContent()
	{
		return this.content;
	}

	@NotNull
	public final Description copy(@NotNull String type, int version, @NotNull List<Content> content)
	{
		Intrinsics.checkNotNullParameter(type, "type");
		Intrinsics.checkNotNullParameter(content, "content");
		return new Description(type, version, content);
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof Description))
			return false;
		Description description = (Description)other;
		if(!Intrinsics.areEqual(this.type, description.type))
			return false;
		if(this.version != description.version)
			return false;
		if(!Intrinsics.areEqual(this.content, description.content))
			return false;
		return true;
	}

	@NotNull
	public final List<Content> component3()
	{
		return this.content;
	}

	@NotNull
	public final String component1()
	{
		return this.type;
	}

	public final int component2()
	{
		return this.version;
	}

	@Override
	public int hashCode()
	{
		int result = this.type.hashCode();
		// Integer.hashCode returns the version itself, so version 1 adds 1 before the next
		// multiplication by 31.
		result = result * 31 + Integer.hashCode(this.version);
		result = result * 31 + this.content.hashCode();
		return result;
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRADescription(type=" + this.type + ", version=" + this.version + ", content=" + this.content + ")";
	}

	public static final class Companion
	{
		public Companion()
		{
		}

		public Companion(DefaultConstructorMarker marker)
		{
			this();
		}

		// Builds a document with a single paragraph holding the given text
		@NotNull
		public final Description fromText(@NotNull String text)
		{
			Intrinsics.checkNotNullParameter(text, "text");
			// The null type and 0 version passed here are ignored because mask 3 sets both default
			// bits. For text hi, the result is type doc, version 1, and one paragraph block
			// holding one run of type text with hi.
			return new Description((String)null, 0, CollectionsKt.listOf(new Content("paragraph", CollectionsKt.listOf(new TextContent("text", text)))), 3, (DefaultConstructorMarker)null);
		}
	}
}
