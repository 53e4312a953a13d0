/*
 * Builds the settings screen: a clickable list of links plus a sign-out row, and a header showing
 * the signed-in email read from default shared preferences. thisActivity is captured in onAttach
 * and cleared in onDetach, and every other method reads it, so they only work while the fragment
 * is attached. onCreateView fills the header, then onActivityCreated builds the item list once and
 * calls placeItems, which installs the adapter and a click listener on that same list. The
 * listener opens external apps or web pages for link rows and, for sign-out, clears the stored
 * user, stops MusicService and returns to LoginActivity.
 */
package com.telrator.accuradio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrator.accuradio.service.MusicService;
import com.telrator.accuradio.ui.login.LoginActivity;

import java.util.ArrayList;

public class SettingsFragment extends ListFragment
{
    ListView lv = null;
    /**
     * Loaded from the "user_id" preference in onCreateView; null when no user is stored.
     */
    public String USERID = null;
    public String CSRF = null;
    public String USEREMAIL = null;
    ArrayList<Item> items = null;
    /**
     * Host activity, set in onAttach and reset to null in onDetach; used for preferences, the
     * adapter and every startActivity call.
     */
    public FragmentActivity thisActivity = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        lv = getListView();

        // The list is built only on the first call; if this fragment instance gets a new view, the
        // existing items are reused and only the adapter and listener are installed again.
        if(items == null)
        {
            items = new ArrayList<Item>();
            items.add(new EntryItem("Rate AccuRadio", "", "", "", "", "", "rate"));
            items.add(new EntryItem("Online help & support", "", "", "", "", "", "support"));
            items.add(new EntryItem("Terms of Service", "", "", "", "", "", "terms"));
            items.add(new EntryItem("Privacy Policy", "", "", "", "", "", "privacy"));
            items.add(new EntryItem("AccuRadio on Facebook", "", "", "", "", "", "facebook"));
            items.add(new EntryItem("AccuRadio on Twitter", "", "", "", "", "", "twitter"));
            // Empty section row that separates sign-out from the links; the click listener ignores
            // it.
            items.add(new SectionItem(""));
            items.add(new EntryItem("Sign out", "", "", "", "", "", "logout"));
            placeItems();
        }
        else
            placeItems();
    }

    @Override
    public void onAttach(Context contx)
    {
        super.onAttach(contx);
        thisActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settings, container, false );

        // Depends on onAttach having already set thisActivity, which happens before onCreateView.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        USERID = settings.getString("user_id", null);
        USEREMAIL = settings.getString("user_email", null);

        TextView user_email_text = (TextView) v.findViewById(R.id.user_email_text);
        user_email_text.setText(USEREMAIL);

        TextView ar_version_text = (TextView) v.findViewById(R.id.ar_version_text);
        ar_version_text.setText("2.1 - Release by Norwen'");

        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        thisActivity = null;
    }

    public void placeItems()
    {
        // The adapter wraps the same items list, so a click position indexes items directly.
        setListAdapter(new EntryAdapter(thisActivity, items));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // section rows are not clickable
                if (!items.get(position).isSection())
                {
                    EntryItem item = (EntryItem) items.get(position);

                    // Chooses the action from the row's url_name tag; a tag matching no branch
                    // does nothing.
                    if(item.url_name == "rate")
                    {
                        try
                        {
                            // Tries the store app first; if no activity handles that scheme, the
                            // catch moves to the next option.
                            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telrator.accuradio")));
                        }
                        catch(ActivityNotFoundException exc)
                        {
                            try
                            {
                                thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.telrator.accuradio")));
                            }
                            catch(ActivityNotFoundException exc2)
                            {
                                // Last fallback is a web page; an ActivityNotFoundException here
                                // is not caught.
                                thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.telrator.accuradio")));
                            }
                        }
                    }
                    else if(item.url_name == "support")
                    {
                        thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.streamco.example")));
                    }
                    else if(item.url_name == "terms")
                    {
                        thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.streamco.example/hc/en-us/articles/360001468073-Terms-of-Use")));
                    }
                    else if(item.url_name == "privacy")
                    {
                        thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.streamco.example/hc/en-us/articles/115004292373-Privacy-policy")));
                    }
                    else if(item.url_name == "facebook")
                    {
                        try
                        {
                            // Opens the social app profile if installed, otherwise the catch opens
                            // the web page instead.
                            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/YOUR_FACEBOOK_PAGE_ID")));
                        }
                        catch(ActivityNotFoundException exc)
                        {
                            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/streamco")));
                        }
                    }
                    else if(item.url_name == "twitter")
                    {
                        try
                        {
                            // Same app-then-web fallback as the Facebook row.
                            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=YOUR_TWITTER_USER_ID")));
                        }
                        catch(ActivityNotFoundException exc)
                        {
                            thisActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/streamco")));
                        }
                    }
                    else if(item.url_name == "logout")
                    {
                        // Clears the stored id and email before leaving, so the next onCreateView
                        // shows no user.
                        setUsername(null, null);

                        Intent service_intent = new Intent(thisActivity.getApplicationContext(), MusicService.class);
                        // Stops the playback service so audio does not keep running after
                        // sign-out.
                        thisActivity.stopService(service_intent);

                        Intent login_intent = new Intent(thisActivity.getApplicationContext(), LoginActivity.class);
                        // CLEAR_TOP removes activities above an existing LoginActivity, and
                        // REORDER_TO_FRONT brings it forward rather than stacking another copy.
                        login_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        login_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(login_intent);
                        // Finishes the host activity so back navigation cannot return to the
                        // signed-out settings.
                        thisActivity.finish();
                    }
                }
            }
        });
    }

    /**
     * Writes both keys in one editor; commit saves them synchronously and its success result is
     * ignored.
     */
    public void setUsername(String uid, String uemail)
    {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user_id", uid);
        editor.putString("user_email", uemail);
        editor.commit();
    }
}
