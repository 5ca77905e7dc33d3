/*
 * Shadows AbsSpinner so that setSelection runs the framework's own code unchanged. All other
 * behaviour comes from ShadowAdapterView.
 */
package com.brivimex.scanApp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// Robolectric's own spinner shadow calls onItemSelected inside setSelection, before the spinner has a
// child view; a device calls it at layout, as this shadow leaves it to.
@Implements(AbsSpinner.class)
public class SpinnerShadow extends ShadowAdapterView {

    @RealObject
    private AbsSpinner spinner;

    @Implementation
    protected void setSelection(int position) {
        // The @Direct reflector calls the real, unshadowed setSelection. Calling
        // spinner.setSelection here would be caught by this shadow again and recurse without end.
        reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
    }

    /**
     * Robolectric builds this interface's implementation at runtime, so its method must match
     * AbsSpinner.setSelection's signature for the direct call to resolve.
     */
    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
