/*
 * Immutable pair of identifier strings whose constructor turns null into an empty string.
 */
package ru.pelraro.mrgservice.gdpr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class OpenUDID {

    @NonNull
    final String googleOpenUDID;
    @NonNull
    final String huaweiOpenUDID;

    /**
     * Because null becomes "", callers should check for an empty string rather than null.
     */
    OpenUDID(@Nullable String googleOpenUDID, @Nullable String huaweiOpenUDID) {
        this.googleOpenUDID = googleOpenUDID == null ? "" : googleOpenUDID;
        this.huaweiOpenUDID = huaweiOpenUDID == null ? "" : huaweiOpenUDID;
    }
}
