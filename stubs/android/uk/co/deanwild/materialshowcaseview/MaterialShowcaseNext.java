// Stand-in for MaterialShowcaseNext (uk.co.deanwild.materialshowcaseview), the app's variant of the
// helper-tour library's tip for the request ("next") button; the library is not served here. It is
// the same overlay as the MaterialShowcaseView stand-in, built the same way.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;

public class MaterialShowcaseNext extends MaterialShowcaseView {
    public MaterialShowcaseNext(Context context) {
        super(context);
    }

    public static class Builder extends MaterialShowcaseView.Builder {
        public Builder(Activity activity) {
            super(activity, new MaterialShowcaseNext(activity));
        }
    }
}
