/*
 * Runs a fixed three-page first-run sequence inside one child fragment slot. showPage builds a
 * page fragment from PAGES, registers this fragment as its action listener, replaces the slot with
 * it and records the index in current. Each page action moves current forward until the last
 * index; the action there notifies the hide listener and then the fragment listener, each only if
 * set. current is saved with the instance state, so on recreation the restored page fragment is
 * hooked up again instead of a new page being shown.
 */
package com.cyrelor.reader;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.fragments.FragmentListener;

/**
 * First-run pages shown over the drawer, one at a time. Each page's button goes to the next page;
 * the last page's button hides and dismisses the onboarding.
 */
public class OnboardingFragment extends Fragment implements OnboardingPageFragment.OnPageActionListener {

    /**
     * Implemented by the host to take the onboarding off the screen after the last page's button.
     */
    public interface HideListener {
        void hideOnboarding();
    }

    /**
     * String resource ids of a page's title, description and button text (0 = no button).
     */
    public static class OnboardingPage implements Parcelable {
        public final int titleResId;
        public final int descriptionResId;
        public final int buttonTextResId;

        public OnboardingPage(int titleResId, int descriptionResId, int buttonTextResId) {
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.buttonTextResId = buttonTextResId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (title, description, button) must match the read order in
            // createFromParcel, or the ids come back in the wrong fields.
            dest.writeInt(titleResId);
            dest.writeInt(descriptionResId);
            dest.writeInt(buttonTextResId);
        }

        public static final Creator<OnboardingPage> CREATOR = new Creator<OnboardingPage>() {
            @Override
            public OnboardingPage createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the three reads fill title,
                // description and button in the order they were written.
                return new OnboardingPage(in.readInt(), in.readInt(), in.readInt());
            }

            @Override
            public OnboardingPage[] newArray(int size) {
                return new OnboardingPage[size];
            }
        };
    }

    /**
     * Array order is page order; onPageAction ends the onboarding only at the last index, here 2.
     */
    private static final OnboardingPage[] PAGES = {
            new OnboardingPage(R.string.onboarding_welcome_title, R.string.onboarding_welcome_description, R.string.onboarding_next),
            new OnboardingPage(R.string.onboarding_offline_title, R.string.onboarding_offline_description, R.string.onboarding_next),
            new OnboardingPage(R.string.onboarding_start_title, R.string.onboarding_start_description, R.string.onboarding_start),
    };

    private HideListener hideListener;
    private FragmentListener fragmentListener;
    /**
     * Index into PAGES of the page on screen; set only by showPage or from the saved "current"
     * key.
     */
    private int current;

    public static OnboardingFragment newInstance() {
        return new OnboardingFragment();
    }

    public void setHideListener(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a first creation shows page 0; after recreation the fragment manager has already
        // put the page back in the slot.
        if (savedInstanceState == null) {
            showPage(0);
        } else {
            // The restored page lost its listener.
            current = savedInstanceState.getInt("current");
            ((OnboardingPageFragment) getChildFragmentManager().findFragmentById(R.id.onboarding_page)).setListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onActivityCreated.
        outState.putInt("current", current);
    }

    /**
     * index must lie in 0..PAGES.length - 1, or the array access throws.
     */
    private void showPage(int index) {
        current = index;
        OnboardingPageFragment pageFragment = OnboardingPageFragment.newInstance(PAGES[index]);
        pageFragment.setListener(this);
        // replace, not add, so the slot holds one page fragment at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.onboarding_page, pageFragment).commit();
    }

    @Override
    public void onPageAction(OnboardingPageFragment fragment, OnboardingPage page) {
        // With three pages, actions at current 0 and 1 show pages 1 and 2; the action at 2 falls
        // through to the listeners.
        if (current < PAGES.length - 1) {
            showPage(current + 1);
            return;
        }
        // The host sets both listeners when it shows the onboarding, and only the hide listener
        // on recreation.
        if (hideListener != null) {
            hideListener.hideOnboarding();
        }
        if (fragmentListener != null) {
            fragmentListener.onDismissed();
        }
    }
}
