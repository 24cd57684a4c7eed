/*
 * Builds the About page of a tabbed screen: buttons for account sign-in, settings, support, a
 * contact email, a store review, the legal pages and a test hook, plus a subscription section
 * whose buttons and notices come from APGInAppPurchaseManager state. onCreate stores the section
 * index in a PageViewModel, registers a purchases-updated listener and starts a store query, and
 * onResume repeats that registration and query. onCreateView inflates the layout, binds every view
 * into fields, wires the click handlers and then calls refreshSubscriptionSection once. Three
 * listener fields rerun that refresh on the UI thread whenever the purchase manager or the test
 * helper reports back. refreshSubscriptionSection reads the view fields, so it relies on
 * onCreateView having run first.
 */
package com.talbeto.twit.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.APGInAppPurchaseManagerPurchasesUpdatedListener;
import com.talbeto.twit.APGProduct;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.AccountSignInActvity;
import com.talbeto.twit.Constants;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.MainActivity;
import com.talbeto.twit.R;
import com.talbeto.twit.RefreshOwnedSkusListner;
import com.talbeto.twit.SettingsActivity;
import com.talbeto.twit.TestingListner;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The view fields below are set in onCreateView and read again by refreshSubscriptionSection, so
 * they hold one inflated layout at a time.
 */
public class AboutFragment extends Fragment
{

    /**
     * Holds the section index from the fragment arguments; the text observer registered on it in
     * onCreateView has an empty body.
     */
    private PageViewModel pageViewModel;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Handed to HelperMethods.initAdView on every refresh of the subscription section, together
     * with the page's LinearLayout.
     */
    private AdView adView;


    /**
     * Created from the host activity in onCreate and passed to every logAction call and purchase
     * handler as the app's settings store.
     */
    private TALBETOAppSettings mAppSettings;

    /**
     * Callback for the Restore button: the returned skus array is not read, and only the section
     * is redrawn from the manager's current state.
     */
    RefreshOwnedSkusListner mRefreshOwnedSkusListner = new RefreshOwnedSkusListner()
    {
        @Override
        public void onResulReturned(JSONArray skus)
        {
            // Visibility changes must run on the main thread, so the refresh is posted with
            // runOnUiThread whatever thread delivered the result.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshSubscriptionSection();
                }
            });
        }
    };


    /**
     * Passed to HelperMethods.handleTestButton; a failure and a completion both lead to the same
     * redraw, so the section reflects current state either way.
     */
    TestingListner mTestingListener = new TestingListner()
    {
        @Override
        public void onException(Exception error)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshSubscriptionSection();
                }
            });
        }

        @Override
        public void onRequestCompleted()
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshSubscriptionSection();
                }
            });
        }
    };


    /**
     * Registered in both onCreate and onResume; each purchases-updated event redraws the
     * subscription section on the UI thread.
     */
    APGInAppPurchaseManagerPurchasesUpdatedListener mMySyncListener = new APGInAppPurchaseManagerPurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated()
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshSubscriptionSection();
                }
            });
        }
    };
    Button Button_UpgradSubscription;
    Button Button_DowngradeSubscription;
    Button Button_Resubscribe;
    Button Button_Restore;
    Button Button_Monthly;
    Button Button_ManageSubscription;
    Button Button_Yearly;
    TextView TextView_Copy_Right_Statement;
    /**
     * Inflated layout kept so refreshSubscriptionSection can find the ad container
     * LinearLayout_Page on each call.
     */
    View root;
    /**
     * Returns the localized "about" string; it needs an attached activity because it resolves
     * resources through getActivity().
     */
    String PageTitle()
    {
        return getActivity().getResources().getString(R.string.about);
    }
    Button Button_TOS;
    Button Button_Privacy;
    TextView TextView_SubscriptionSectionCanceled;
    TextView TextView_SubscriptionSection;
    TextView TextView_SubscriptionSectionGracePeriod;
    TextView TextView_SubscriptionSectionActive;
    /**
     * Stores the index in the fragment arguments; for example newInstance(3) leads onCreate to
     * read 3 and pass it to pageViewModel.setIndex.
     */
    public static AboutFragment newInstance(int index)
    {
        AboutFragment fragment = new AboutFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ViewModelProviders.of(this) scopes the model to this fragment rather than to the host
        // activity.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Falls back to section 1 when the fragment was created without an arguments bundle.
        int index = 1;
        if (getArguments() != null)
        {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);


        mAppSettings = new TALBETOAppSettings(getActivity());

        // The listener is added before the store query starts, so an update produced by that query
        // can reach this fragment.
        APGInAppPurchaseManager.addAPGInAppPurchaseManagerPurchasesUpdatedListener(mMySyncListener);


        // The isAmazon branch uses the manager's onResumeAmazonIAPOne entry point; every other
        // build asks for SKU details, which fill the product titles and prices shown later.
        if (Constants.isAmazon())
        {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        }
        else
        {
            APGInAppPurchaseManager.querySkuDetails();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Repeats the registration and query each time the fragment comes back to the foreground,
        // for example after a purchase screen closes, so ownership and prices are fresh.
        APGInAppPurchaseManager.addAPGInAppPurchaseManagerPurchasesUpdatedListener(mMySyncListener);

        if (Constants.isAmazon())
        {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        }
        else
        {
            APGInAppPurchaseManager.querySkuDetails();
        }
    }

    public void loadItems(JSONArray items, String titleField, String descriptionField) throws JSONException
    {
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Captured once as a final local so the anonymous click handlers can use it; several
        // handlers still call getContext() again at click time.
        final Context myContext = this.getContext();


        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.about, container, false);


        Button Button_Test = (Button) root.findViewById(R.id.Button_Test);
        Button_Test.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                HelperMethods.handleTestButton(myContext, getActivity(), mAppSettings, mTestingListener);
            }
        });


        // Opens the sign-in activity for a result; the returned result is matched by the request
        // code noted below.
        final Button Button_Account = (Button) root.findViewById(R.id.Button_Account);
        Button_Account.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.logAction( myContext, mAppSettings,  "Tapped Account Button" );

                Intent intent = new Intent(getContext(), AccountSignInActvity.class);
                // This request code tags the result coming back from the sign-in screen.
                startActivityForResult(intent, MainActivity.ACTION_Acount);
            }
        });


        final Button Button_SuppoprtWebsite = (Button) root.findViewById(R.id.Button_SuppoprtWebsite);
        Button_SuppoprtWebsite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.logAction( myContext, mAppSettings,  "Tapped Support Website Button" );
                HelperMethods.openURL(getContext(), "https://app.example/support");
            }
        });


        final Button Button_Settings = (Button) root.findViewById(R.id.Button_Settings);
        Button_Settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.logAction( myContext, mAppSettings,  "Tapped Settings Button" );

                Intent intent = new Intent(getContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });


        final Button Button_ContactUs = (Button) root.findViewById(R.id.Button_ContactUs);
        Button_ContactUs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a single-recipient email whose subject is the app name with build details
                // and whose body is the app and device information; null is passed for the
                // attachment list.
                String to[] = {HelperMethods.contactUsEmailAddress()};
                String Subject = HelperMethods.appNameAndBuildDetails(getContext());
                String EmailMessage = HelperMethods.applicationAndAdroidInformation(getContext());

                HelperMethods.logAction( myContext, mAppSettings,  "Tap Tech Support Email Button" );
                HelperMethods.sendEmailWithMultipleAttachments(getContext(), to, Subject, EmailMessage, null);
            }
        });


        final Button Button_submit_reivew_button_title = (Button) root.findViewById(R.id.Button_submit_reivew_button_title);
        Button_submit_reivew_button_title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the store listing for this app's own package name, choosing the store URI
                // form from Constants.isAmazon().
                Intent i = new Intent(Intent.ACTION_VIEW);

                HelperMethods.logAction( myContext, mAppSettings,  "Tap Write A Review Button" );
                if (Constants.isAmazon())
                {
                    i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getActivity().getPackageName()));
                }
                else
                {
                    i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                }
                startActivity(i);
            }
        });




        TextView_Copy_Right_Statement = root.findViewById(R.id.TextView_Copy_Right_Statement);
        String CopyRightMessage = HelperMethods.appNameAndBuildDetails(getContext());
        CopyRightMessage += " " + getString(R.string.copyright_statement);
        TextView_Copy_Right_Statement.setText(CopyRightMessage);


        TextView_SubscriptionSectionCanceled = (TextView) root.findViewById(R.id.TextView_SubscriptionSectionCanceled);


        Button_Resubscribe = (Button) root.findViewById(R.id.Button_Resubscribe);
        Button_Resubscribe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Buys the currently active product again; when ActiveSubscription() returns null
                // the tap does nothing. Because purchaseProduct sits outside the try, a JSON error
                // while building the log payload does not stop the purchase.
                APGProduct aSku = APGInAppPurchaseManager.ActiveSubscription();
                if (aSku != null)
                {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("title", aSku.ProductTitle());
                        jo.put("id", aSku.ProductId());
                        HelperMethods.logAction(myContext, mAppSettings, "Tapped Resubscribe Button: " + aSku.ProductTitle(), jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    APGInAppPurchaseManager.purchaseProduct(aSku, getActivity());
                }

            }
        });



        TextView_SubscriptionSectionGracePeriod = (TextView) root.findViewById(R.id.TextView_SubscriptionSectionGracePeriod);
        TextView_SubscriptionSectionActive = (TextView) root.findViewById(R.id.TextView_SubscriptionSectionActive);
        TextView_SubscriptionSection = (TextView) root.findViewById(R.id.TextView_SubscriptionSection);


        Button_Monthly = (Button) root.findViewById(R.id.Button_Monthly);
        Button_Monthly.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts the purchase flow for the monthly product; the Yearly button below does
                // the same with Subscription1Year.
                HelperMethods.handleSubPurchase(myContext, getActivity(), mAppSettings, APGInAppPurchaseManager.Subscription1Month);
            }
        });


        Button_UpgradSubscription = (Button) root.findViewById(R.id.Button_UpgradSubscription);
        Button_UpgradSubscription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delegates the monthly-to-yearly change to HelperMethods; the button is visible
                // only for an auto-renewing monthly plan.
                HelperMethods.handleUpgradeToYearly(myContext, getActivity(), mAppSettings);
            }
        });


        Button_DowngradeSubscription = (Button) root.findViewById(R.id.Button_DowngradeSubscription);
        Button_DowngradeSubscription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.handleDowngradeToMonthly(myContext, getActivity(), mAppSettings);
            }
        });


        Button_ManageSubscription = (Button) root.findViewById(R.id.Button_ManageSubscription);
        Button_ManageSubscription.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity is passed twice, once in the Context position and once in the
                // Activity position.
                HelperMethods.handleManageSubscriptionButton(
                        getActivity(),
                        getActivity(),
                        mAppSettings);

            }
        });


        Button_Yearly = (Button) root.findViewById(R.id.Button_Yearly);
        Button_Yearly.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.handleSubPurchase(myContext, getActivity(), mAppSettings, APGInAppPurchaseManager.Subscription1Year);
            }
        });


        Button_Restore = (Button) root.findViewById(R.id.Button_Restore);
        Button_Restore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.logAction( myContext, mAppSettings,  "Tapped Restore Button" );
                // Sends the bookmark JSON from the settings along with the restore listener, whose
                // callback redraws the section when owned SKUs come back.
                APGInAppPurchaseManager.refreshPurhcases(mAppSettings.getBookmarkJSON(), mRefreshOwnedSkusListner );
            }
        });


        Button_TOS = (Button) root.findViewById(R.id.Button_TOS);
        Button_TOS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.logAction( myContext, mAppSettings,  "Tapped Terms Of Service Button" );
                HelperMethods.openURL(getContext(), "https://app.example/TermsOfUse.aspx");
            }
        });

        Button_Privacy = (Button) root.findViewById(R.id.Button_Privacy);
        Button_Privacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelperMethods.logAction( myContext, mAppSettings,  "Tapped Privacy Button" );
                HelperMethods.openURL(getContext(), "https://app.example/PrivacyPolicy.aspx");
            }
        });

        // Runs only after every view field above has been bound, because the refresh touches all
        // of them.
        refreshSubscriptionSection();
        pageViewModel.getText().observe(this, new Observer<String>()
        {
            @Override
            public void onChanged(String s)
            {
            }
        });

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            getId();
        }
    }


    /**
     * Resets the upgrade, downgrade, grace, active, canceled and resubscribe views to hidden and
     * Manage to visible on each call, so nothing stale carries over. It then picks one of three
     * layouts: an active subscription, a subscription owned on another platform, or no
     * subscription. The Monthly and Yearly buttons are not reset here.
     */
    public void refreshSubscriptionSection()
    {
        LinearLayout LinearLayout_Page = root.findViewById(R.id.LinearLayout_Page);


        HelperMethods.initAdView(LinearLayout_Page, adView, getContext(), getActivity(), mAppSettings);


        Button_UpgradSubscription.setVisibility(View.GONE);
        Button_DowngradeSubscription.setVisibility(View.GONE);
        TextView_SubscriptionSectionGracePeriod.setVisibility(View.GONE);
        TextView_SubscriptionSectionActive.setVisibility(View.GONE);
        Button_Resubscribe.setVisibility(View.GONE);



        Button_ManageSubscription.setVisibility(View.VISIBLE);
        TextView_SubscriptionSectionCanceled.setVisibility(View.GONE);

        // With an active subscription the purchase buttons are hidden and only the notices for
        // that subscription's state are shown.
        if (APGInAppPurchaseManager.hasActiveSubscription())
        {
            APGProduct aSku = APGInAppPurchaseManager.ActiveSubscription();

            Button_Monthly.setVisibility(View.GONE);
            Button_Yearly.setVisibility(View.GONE);
            Button_Restore.setVisibility(View.GONE);

        // In the isAmazon branch only grace period versus active is distinguished; auto-renew,
        // upgrade and downgrade are not checked.
        if (Constants.isAmazon())
            {
                if (aSku.isInGracePeriod())
                {
                    TextView_SubscriptionSectionGracePeriod.setVisibility(View.VISIBLE);
                    // During a grace period Restore is shown again, so the user can refresh
                    // purchase state from the store.
                    Button_Restore.setVisibility(View.VISIBLE);
                }
                else
                {
                    TextView_SubscriptionSectionActive.setVisibility(View.VISIBLE);
                    // The generic subscription text is hidden only in the non-grace case here, so
                    // during a grace period it keeps whatever visibility it already had.
                    TextView_SubscriptionSection.setVisibility(View.GONE);
                }
            }
            else
        {
            if (aSku.isInGracePeriod())
                {
                    TextView_SubscriptionSectionGracePeriod.setVisibility(View.VISIBLE);
                    Button_Restore.setVisibility(View.VISIBLE);
                }
                else
                {
                    TextView_SubscriptionSectionActive.setVisibility(View.VISIBLE);
                    // The plan is told apart by the end of its product id, matched with a leading
                    // dot. If the monthly short id were "m1", an active id "pkg.m1" shows Upgrade
                    // while "pkg.xm1" shows neither button. An id that matches neither shows
                    // neither.
                    if (aSku.AutoRenewEnabled())
                    {
                        if (aSku.ProductId().endsWith("." + APGInAppPurchaseManager.Subscription1Month.ProductIdWithOutBundleId()))
                        {
                            Button_UpgradSubscription.setVisibility(View.VISIBLE);
                        }
                        else if (aSku.ProductId().endsWith("." + APGInAppPurchaseManager.Subscription1Year.ProductIdWithOutBundleId()))
                        {
                            Button_DowngradeSubscription.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // With auto-renew off, the [enddate] placeholder in the canceled message
                        // is replaced with the expiration date, the active notice is hidden again
                        // and Resubscribe is offered.
                        String msg = getString(R.string.subscriptioncanceld).replace("[enddate]", aSku.getExpirationDateForDisplay());
                        TextView_SubscriptionSectionCanceled.setText(msg);
                        TextView_SubscriptionSectionCanceled.setVisibility(View.VISIBLE);
                        TextView_SubscriptionSectionActive.setVisibility(View.GONE);
                        Button_Resubscribe.setVisibility(View.VISIBLE);
                    }
                }
                // In this store branch the generic subscription text is always hidden once a
                // subscription is active, grace period included.
                TextView_SubscriptionSection.setVisibility(View.GONE);
            }
            // Subscription owned on another platform: only the active notice is shown
            if (APGInAppPurchaseManager.hasActiveSubscriptionOnDifferentPlatform())
            {
                // This check runs after the store branches and overrides their choices: only the
                // active notice stays, and even Manage is hidden because the subscription is
                // managed elsewhere.
                TextView_SubscriptionSectionActive.setVisibility(View.VISIBLE);
                Button_Monthly.setVisibility(View.GONE);
                Button_Yearly.setVisibility(View.GONE);
                Button_Restore.setVisibility(View.GONE);
                Button_Resubscribe.setVisibility(View.GONE);
                Button_DowngradeSubscription.setVisibility(View.GONE);
                Button_UpgradSubscription.setVisibility(View.GONE);
                TextView_SubscriptionSectionCanceled.setVisibility(View.GONE);
                TextView_SubscriptionSection.setVisibility(View.GONE);
                TextView_SubscriptionSectionGracePeriod.setVisibility(View.GONE);
                Button_ManageSubscription.setVisibility(View.GONE);
            }
        }
        else
        {
            // With no subscription the generic section text and Restore are shown, and each
            // purchase button appears only if its product is loaded and available for purchase.
            TextView_SubscriptionSectionActive.setVisibility(View.GONE);
            TextView_SubscriptionSectionGracePeriod.setVisibility(View.GONE);
            TextView_SubscriptionSection.setVisibility(View.VISIBLE);
            // A null product means its details have not been loaded; the matching button then
            // keeps whatever visibility it had before this call.
            if ( APGInAppPurchaseManager.Subscription1Month != null )
            {
                if ( APGInAppPurchaseManager.Subscription1Month.AvailableForPurchase() )
                {
                    // Labels the button with the product title and its store price, which come
                    // from the earlier SKU query.
                    Button_Monthly.setText(APGInAppPurchaseManager.Subscription1Month.ProductTitleWithPrice());
                    Button_Monthly.setVisibility(View.VISIBLE);
                }
                else
                {
                    Button_Monthly.setVisibility(View.GONE);
                }
            }

            if ( APGInAppPurchaseManager.Subscription1Year != null )
            {
                if ( APGInAppPurchaseManager.Subscription1Year.AvailableForPurchase() )
                {
                    Button_Yearly.setText(APGInAppPurchaseManager.Subscription1Year.ProductTitleWithPrice());
                    Button_Yearly.setVisibility(View.VISIBLE);
                }
                else
                {
                    Button_Yearly.setVisibility(View.GONE);
                }
            }

            Button_Restore.setVisibility(View.VISIBLE);
        }
        // The legal links are shown in every branch, including the other-platform case that hides
        // everything else.
        Button_TOS.setVisibility(View.VISIBLE);
        Button_Privacy.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the URL's content as a stream and decodes it into a Drawable. Any exception, such as a
     * malformed URL, an I/O error or content that is not an InputStream, returns null.
     * try-with-resources closes the stream on both paths, and createFromStream itself returns null
     * for data it cannot decode.
     */
    public Drawable LoadImageFromWebOperations(String url)
    {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            Drawable d = Drawable.createFromStream(is, "src name");
            return d;
        } catch (Exception e) {
            return null;
        }
    }

}
