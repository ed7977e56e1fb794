// Stand-in for MaterialShowcasePointer (uk.co.deanwild.materialshowcaseview), the app's variant of
// the helper-tour library's tip for the map-centre pointer; the library is not served here. It is
// the same overlay as the MaterialShowcaseView stand-in, built the same way.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;

public class MaterialShowcasePointer extends MaterialShowcaseView {
    public MaterialShowcasePointer(Context context) {
        super(context);
    }

    public static class Builder extends MaterialShowcaseView.Builder {
        public Builder(Activity activity) {
            super(activity, new MaterialShowcasePointer(activity));
        }
    }
}
