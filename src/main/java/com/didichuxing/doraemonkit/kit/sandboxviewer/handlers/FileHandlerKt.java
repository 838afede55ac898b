package com.didichuxing.doraemonkit.kit.sandboxviewer.handlers;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Metadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Metadata(d1 = "\0\u0018\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0010$\n\0\u001a\u001a\u0010\0\u001a\u0004\u0018\u00010\u00012\u0006\u0010\u0002\u001a\u00020\u00012\u0006\u0010\u0003\u001a\u00020\u0004H\0\u001a\u001e\u0010\u0005\u001a\u0004\u0018\u00010\u00042\u0012\u0010\u0006\u001a\u000e\u0012\u0004\u0012\u00020\u0004\u0012\u0004\u0012\u00020\u00040\u0007H\0\u00a8\u0006\b", d2 = {"resolveSandboxTarget", "Ljava/io/File;", "root", "relativePath", "", "decodeMultipartVirtualPath", "params", "", "flutter_garvira_plugin_impl_release"}, k = 2, mv = {2, 0, 0}, xi = 48)
public final class FileHandlerKt {

    /**
     * Resolves [relativePath] under [root] (sandbox root). Returns null if the path is blank, absolute,
     * resolves to the root itself, escapes the root, or cannot be canonicalized.
     */
    @Nullable
    public static final File resolveSandboxTarget(@NotNull final File root, @NotNull final String relativePath) {
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(relativePath, "relativePath");
        if (StringsKt.isBlank(relativePath)) {
            return null;
        }
        final File candidate = new File(relativePath);
        if (candidate.isAbsolute()) {
            return null;
        }
        try {
            final File rootCanon = root.getCanonicalFile();
            final File target = new File(rootCanon, relativePath);
            final File resolved = target.getCanonicalFile();
            if (Intrinsics.areEqual(resolved, rootCanon)) {
                return null;
            }
            if (!resolved.toPath().startsWith(rootCanon.toPath())) {
                return null;
            }
            return resolved;
        } catch (final IOException e) {
            return null;
        } catch (final SecurityException e2) {
            return null;
        }
    }

    /**
     * Restores the virtual path from multipart query args: {@code pathEncoded} is URL-encoded UTF-8
     * (null if it cannot be decoded); without it, {@code path} is used as is.
     */
    @Nullable
    public static final String decodeMultipartVirtualPath(@NotNull final Map<String, String> params)
            throws UnsupportedEncodingException {
        Intrinsics.checkNotNullParameter(params, "params");
        final String encoded = params.get("pathEncoded");
        if (encoded != null) {
            String decoded = null;
            try {
                decoded = URLDecoder.decode(encoded, "UTF-8");
            } catch (final IllegalArgumentException e) {
                decoded = null;
            }
            return decoded;
        }
        return params.get("path");
    }
}
