// Stand-in for the VK Android SDK's VKApiCallback: the answer of VK.execute, delivered on the main thread.
package com.vk.api.sdk;

import org.jetbrains.annotations.NotNull;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(@NotNull Exception error);
}
