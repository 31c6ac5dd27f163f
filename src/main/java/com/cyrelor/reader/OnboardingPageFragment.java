/*
 * Shows one onboarding page: newInstance stores the page under the "page" argument, and
 * onCreateView inflates and binds the title, description, button and spinner. onActivityCreated
 * then fills in the text once those views exist. The page is saved again in onSaveInstanceState so
 * a recreated fragment gets it back. Button clicks go to the registered OnPageActionListener
 * together with that page.
 */
package com.cyrelor.reader;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;

/**
 * Displays an onboarding page view. Each page has a title, description, and
 * a button to perform some type of action.
 */
public class OnboardingPageFragment extends Fragment {

    private ProgressBar progressBar;
    private TextView titleView;
    private TextView descriptionView;
    private Button actionButton;

    private OnboardingFragment.OnboardingPage page;
    /**
     * Not kept in the saved state, so a recreated fragment has no listener until setListener is
     * called again.
     */
    private OnPageActionListener listener;

    public interface OnPageActionListener {
        public void onPageAction(OnboardingPageFragment fragment, OnboardingFragment.OnboardingPage page);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so a restored fragment shows the page it last
            // saved.
            page = savedInstanceState.getParcelable("page");
        } else if (args != null) {
            page = args.getParcelable("page");
        }

        if (page != null) {
            titleView.setText(getString(page.titleResId));
            descriptionView.setText(getString(page.descriptionResId));

            // A button text id of 0 marks a page without an action, and the button is then hidden.
            if (page.buttonTextResId != 0) {
                actionButton.setText(getString(page.buttonTextResId));
                setButtonVisible(true);
            } else {
                setButtonVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

        titleView = (TextView)v.findViewById(R.id.title);
        descriptionView = (TextView)v.findViewById(R.id.description);
        actionButton = (Button) v.findViewById(R.id.page_button);

        // Setup click listener of button
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a page is loaded or a listener is set are ignored.
                if (listener != null && page != null) {
                    listener.onPageAction(OnboardingPageFragment.this, page);
                }
            }
        });

        progressBar = (ProgressBar)v.findViewById(R.id.spinner);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("page", page);
    }

    /**
     * Constructs a new instance of this fragment using the supplied page data.
     *
     * @param page The {@link OnboardingFragment.OnboardingPage} data.
     * @return A new instance.
     */
    public static OnboardingPageFragment newInstance(OnboardingFragment.OnboardingPage page) {
        Bundle args = new Bundle();
        args.putParcelable("page", page);

        // Arguments are attached to the new fragment before it is returned, so they are in place
        // before it is added anywhere.
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnPageActionListener listener) {
        this.listener = listener;
    }

    public void setProgressVisible(boolean visible) {
        // Both visibility setters do nothing until onCreateView has bound the views.
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setButtonVisible(boolean visible) {
        if (actionButton != null) {
            actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
