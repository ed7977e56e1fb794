// Stand-in for MaterialShowcaseView's IShowcaseListener (uk.co.deanwild.materialshowcaseview), the
// helper-tour library, which no registry here serves: told when a tip is shown and dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
