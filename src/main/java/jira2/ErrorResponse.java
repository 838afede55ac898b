/*
 * Holds an error reply as an optional list of general messages and an optional map from String
 * keys to String messages; either or both may be null. Nothing is null-checked, so copy and
 * copy$default pass values straight through. equals and hashCode treat two nulls as matching.
 */
package jira2;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ErrorResponse
{
	@Nullable
	public final List<String> errorMessages;
	@Nullable
	public final Map<String, String> errors;

	public ErrorResponse(@Nullable List<String> errorMessages, @Nullable Map<String, String> errors)
	{
		this.errorMessages = errorMessages;
		this.errors = errors;
	}

	// Fields whose bit is set in mask keep the value of the given instance
	public static ErrorResponse copy$default(ErrorResponse response, List errorMessages, Map errors, int mask, Object marker)
	{
		// Example: mask 2 keeps the current map and takes the given message list; mask 0 replaces
		// both.
		return response.copy((mask & 1) != 0 ? response.errorMessages : errorMessages,
		                     (mask & 2) != 0 ? response.errors : errors);
	}

	@Nullable
	public final List<String> getErrorMessages()
	{
		return this.errorMessages;
	}

	@Nullable
	public final Map<String, String> getErrors()
	{
		return this.errors;
	}

	@NotNull
	public final ErrorResponse copy(@Nullable List<String> errorMessages, @Nullable Map<String, String> errors)
	{
		return new ErrorResponse(errorMessages, errors);
	}

	@Nullable
	public final List<String> component1()
	{
		return this.errorMessages;
	}

	@Override
	public boolean equals(@Nullable Object other)
	{
		if(this == other)
			return true;
		if(!(other instanceof ErrorResponse))
			return false;
		ErrorResponse that = (ErrorResponse)other;
		// Intrinsics.areEqual treats two nulls as equal and otherwise defers to the list's and
		// map's own equals.
		if(!Intrinsics.areEqual(this.errorMessages, that.errorMessages))
			return false;
		if(!Intrinsics.areEqual(this.errors, that.errors))
			return false;
		return true;
	}

	@Nullable
	public final Map<String, String> component2()
	{
		return this.errors;
	}

	@Override
	public int hashCode()
	{
		// Each absent part hashes to 0, so an instance with both parts null hashes to 0 * 31 + 0 =
		// 0.
		int messagesHash = this.errorMessages == null ? 0 : this.errorMessages.hashCode();
		int errorsHash = this.errors == null ? 0 : this.errors.hashCode();
		return messagesHash * 31 + errorsHash;
	}

	@Override
	@NotNull
	public String toString()
	{
		return "JIRAErrorResponse(errorMessages=" + this.errorMessages + ", errors=" + this.errors + ")";
	}
}
