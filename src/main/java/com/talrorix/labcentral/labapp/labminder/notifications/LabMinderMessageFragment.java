/*
 * Shows the user's LabMinder inbox. It downloads messages through a web call, keeps them in static
 * fields and in the local database, and lists them filtered by type and read status.
 * NotificationsResultListener fills downloadedList and typeList and sets the flags. Once data is
 * downloaded, updateUi either opens the message named by a push extra or runs applyFilter, which
 * rebuilds the adapter's items from downloadedList using the stored filter preferences. Tapping a
 * row marks it read and opens it, and swiping left asks to delete it. Both a tap and a push open
 * set statusIconUpdated false, so the next onResume downloads again.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorix.labcentral.labapp.AppDBSingleton;
import com.talrorix.labcentral.labapp.AppDatabase;
import com.talrorix.labcentral.labapp.LabUtils;
import com.talrorix.labcentral.labapp.MainActivity;
import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.recycle.RecyclerDisplayAdapter;
import com.talrorix.labcentral.labapp.views.EndpointFragment;
import com.talrorix.labcentral.labapp.views.Swipeable;
import com.talrorix.labcentral.labapp.webservice.GetUserNotifications;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class LabMinderMessageFragment extends EndpointFragment implements Swipeable {
    public static final String TAG = LabMinderMessageFragment.class.getSimpleName();
    /**
     * Assigned in onNewFragment; the download listener and deleteMessage both write messages
     * through it.
     */
    public static AppDatabase db;
    /**
     * These statics are shared by every instance of the fragment and outlive any one of them; the
     * download listener writes them and updateUi reads them.
     */
    private static boolean dataIsDownloaded = false;
    private static boolean inboxIsEmpty = false;
    /**
     * False from the moment a message is opened (row tap or push) until the next download
     * finishes; onResume starts a reload while it is false.
     */
    private static boolean statusIconUpdated = true;
    private static List<LabMinderNotificationMessage> downloadedList;
    /**
     * Distinct message types in first-seen order, given to the filter dialog as its choices; it is
     * replaced with an empty list on each onResume.
     */
    private static List<String> typeList;
    private String _username;
    private String messageIdFromNotification;
    private RecyclerView recyclerView;
    /**
     * Scratch list for applyFilter's type filtering, rebuilt on every call.
     */
    private ArrayList filteredList;
    /**
     * Mirrors the stored unread-only preference; the filter dialog and the clear button change it.
     */
    private boolean showUnreadOnly;
    /**
     * First item of the options menu, whose icon applyFilter tints; it is null until the menu is
     * created, so every use checks it.
     */
    private MenuItem filterMenu;
    private Button clearButton;
    private LinearLayout clearButtonLayout;
    /**
     * Handles replies to read and delete status updates by simply returning true.
     */
    private static final class MessageStatusResultListener extends LabEndpointResultListener<SetLabMinderMessageStatus> {
        private static final MessageStatusResultListener INSTANCE = new MessageStatusResultListener();
        @Override
        public boolean onPostExecute(SetLabMinderMessageStatus webservice) {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        _username = LabUtils.getUsername(getActivity());
        // When a download has finished but found fewer than three distinct types, a new fragment
        // triggers a reload straight away.
        if(typeList != null && dataIsDownloaded && typeList.size() < 3){
            onNewFragment();
        }
        // Restores the unread-only choice saved by the filter dialog.
        showUnreadOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.labminder_filter_unread), false);
        Timber.i("LabMinder onCreate");

        // A push can carry a message id under "testRequestPush". updateUi opens that message once
        // the download has finished; the id is taken off the intent, so it opens once.
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras != null){
            messageIdFromNotification = extras.getString("testRequestPush");
            getActivity().getIntent().removeExtra("testRequestPush");
            Timber.i("[push]LabMinder onCreate messageId:%s", messageIdFromNotification);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.i("LabMinder onResume");
        // Every resume starts a download, whose result goes to the shared
        // NotificationsResultListener.
        String userName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
                "username", null);
        new LabWebservice(getContext(), new GetUserNotifications(NotificationsResultListener.INSTANCE, userName)).execute();

        // typeList restarts empty; the listener adds each new type to it as results arrive.
        typeList = new ArrayList<>();
        // The clear button views are looked up in the activity rather than in the fragment's own
        // view.
        clearButtonLayout = getActivity().findViewById(R.id.labminder_clear_filter_button_layout);
        clearButton = getActivity().findViewById(R.id.labminder_clear_filter_button);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("Inbox");

        // The back arrow pops the activity's fragment back stack if it has entries, and otherwise
        // acts as Back; the null check covers a fragment that is no longer attached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                if (getActivity().getFragmentManager().getBackStackEntryCount() > 0)
                    getActivity().getFragmentManager().popBackStack();
                else
                    getActivity().onBackPressed();
                }
            }
        });

        // Clear drops both stored filters, so applyFilter shows every downloaded message and
        // resets the icon tint.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(getString(R.string.labminder_filter_hashset));
                editor.remove((getString(R.string.labminder_filter_unread)));
                editor.apply();
                showUnreadOnly = false;
                applyFilter();
            }
        });

        recyclerView = getActivity().findViewById(R.id.labminder_message_list);
        // Only left swipes are handled and no drag directions are enabled.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                Timber.i("LabMinder onMove");
                // Used for drag-o-drop, which we don't need here.
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {

                // Dialog text is the subject, date and type of the adapter's item at the swiped
                // row's adapter position.
                final String msg = ((LabMinderNotificationMessage) _adapter.getItems().get(viewHolder.getAdapterPosition())).get_subject()
                        + "\n"+((LabMinderNotificationMessage) _adapter.getItems().get(viewHolder.getAdapterPosition())).get_date()
                        + "\n"+((LabMinderNotificationMessage) _adapter.getItems().get(viewHolder.getAdapterPosition())).get_type();
                // Because the dialog can't be dismissed by tapping outside it, one of the buttons
                // always runs: it either deletes the row or redraws it.
                AlertDialog.Builder deleteAlert = new AlertDialog.Builder(getContext());
                deleteAlert.setTitle("Delete this message?")
                        .setMessage(msg)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The position is read again at click time rather than captured
                                // when the swipe happened.
                                deleteMessage(viewHolder.getAdapterPosition());

                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                 // A full redraw brings the swiped-away row back into view.
                                 synchronized (_adapter) {_adapter.notifyDataSetChanged();}
                             }

                           }).setCancelable(false);
                AlertDialog alert = deleteAlert.create();
                alert.show();
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        if(!statusIconUpdated) {
            //A message was opened since the last download, so the data needs to be refreshed
            Timber.i("LabMinder onResume onNewFragment");
            Toast.makeText(getContext(), "Updating inbox...", Toast.LENGTH_SHORT).show();
            onNewFragment();
        }
    }

    @Override
    public void onNewFragment(){

        // The listener's database inserts go through this static db, so it is set here ahead of
        // the download.
        db = AppDBSingleton.getInstance(getActivity().getApplicationContext()).getDb();

        // Clearing the flag stops updateUi from showing the old list, and showFilterDialog from
        // opening, until the listener sets it again.
        dataIsDownloaded = false;
        String userName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
                "username", null);
        new LabWebservice(getContext(), new GetUserNotifications(NotificationsResultListener.INSTANCE, userName)).execute();
        super.onNewFragment();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_lab_minder;
    }

    @Override
    public int getRecyclerViewResource() {
        return R.id.labminder_message_list;
    }

    @Override
    public int getThrobberResource() { return R.id.labminder_message_throbber; }

    @Override
    public int getErrorResource() {
        return R.id.labminder_message_loading;
    }

    @Override
    public int getRemovedString() {
        return R.string.labminder_snackbar_removed;
    }

    @Override
    public int getUndoString() {
        return R.string.labminder_snackbar_action_undo;
    }

    @Override
    public View getFab() {
        return null;
    }

    @Override
    public RecyclerDisplayAdapter getAdapter() {
        return new LabMinderNotificationAdapter(getContext());
    }

    /**
     * Returns the same download listener that the web calls above use.
     */
    @Override
    public LabEndpointResultListener getInstance() {
        return NotificationsResultListener.INSTANCE;
    }


    @Override
    public void remove(int position) {
    }

    @Override
    public void undo() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.i("LabMinder onAttach");
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Timber.i("LabMinder onAttachFragment");
    }

    /**
     * The first branch runs only when a download has finished with messages. The empty-inbox
     * branch runs whenever inboxIsEmpty is set. Otherwise nothing changes here.
     */
    @Override
    public void updateUi() {
        super.updateUi();
        Timber.i("LabMinder updateUi");
        if(getContext()!=null) {
            if (dataIsDownloaded && !inboxIsEmpty) {

                if (messageIdFromNotification != null) {
                    //opens a notification from the notifications activity from a push message
                    statusIconUpdated = false;
                    // Once a match clears the id, later items compare against null and never
                    // match, so at most one message opens; when one opens, applyFilter is not run.
                    for (LabMinderNotificationMessage message : downloadedList) {
                        if (message.get_id().equals(messageIdFromNotification)) {
                            messageIdFromNotification = null;
                            startActivity(new Intent(getContext(), LabMinderItemActivity.class).putExtra("LabMinderMessageItem", message));
                            new LabWebservice(getContext(), new SetLabMinderMessageStatus(LabUtils.getUsername(getContext()), message.get_id(), "read", MessageStatusResultListener.INSTANCE)).execute();
                        }
                    }
                    // An id that is not in the download, e.g. a deleted message, opens nothing:
                    // the list is shown instead.
                    if (messageIdFromNotification != null) {
                        messageIdFromNotification = null;
                        applyFilter();
                    }
                } else {
                    applyFilter();
                }
            }else if(inboxIsEmpty){
                // An empty inbox hides both the list and the throbber and shows the no-messages
                // text in the loading view.
                RecyclerView recyclerView = getActivity().findViewById(R.id.labminder_message_list);
                ProgressBar throbber = getActivity().findViewById(R.id.labminder_message_throbber);
                TextView loading = getActivity().findViewById(R.id.labminder_message_loading);
                recyclerView.setVisibility(View.INVISIBLE);
                throbber.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
                loading.setText(R.string.labminder_no_messages);
                LabUtils.crossfade(loading, throbber, recyclerView);
            }
        }
    }


    /**
     * Each view holder owns one listener; setMessage rebinds it to the row's current message on
     * every update.
     */
    static class LabMinderMessageOnClickListener implements View.OnClickListener {

        private final WeakReference<Context> _context;
        private LabMinderNotificationMessage _message;





        LabMinderMessageOnClickListener(WeakReference<Context> context) {
            _context = context;
        }

        @Override
        public void onClick(View v) {

            // The flag is set before the context check, so a reload is requested even if the
            // context is gone.
            statusIconUpdated = false;

            final Context context = _context.get();
            if (context != null) {
                // Marks the object held in the list as read locally, so a later applyFilter sees
                // the new status before any reload.
                _message.set_status("read");

                new LabWebservice(context, new SetLabMinderMessageStatus(LabUtils.getUsername(context), _message.get_id(), "read", MessageStatusResultListener.INSTANCE)).execute();

                context.startActivity(
                        new Intent(context, LabMinderItemActivity.class)
                                .putExtra("LabMinderMessageItem", _message));


            }
        }

        void setMessage(LabMinderNotificationMessage message) {
            this._message = message;
        }
    }

    /**
     * Hides the loading text, then shows a server-error dialog when a network is available and a
     * network-error dialog when it is not. In both, Retry calls onNewFragment and OK navigates
     * back.
     */
    @Override
    public void onError(String error) {
        super.onError(error);
        TextView textView = getActivity().findViewById(R.id.labminder_message_loading);
        textView.setVisibility(View.INVISIBLE);

        if(MainActivity.isNetworkAvailable(getActivity())){
            AlertDialog.Builder connectionAlert = new AlertDialog.Builder(getContext());
            connectionAlert.setMessage(R.string.server_error)
                    .setPositiveButton(R.string.retry_button , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onNewFragment();
                        }
                    })
                    .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(getActivity() != null) {
                            if (getActivity().getFragmentManager().getBackStackEntryCount() > 0)
                                getActivity().getFragmentManager().popBackStack();
                            else
                                getActivity().onBackPressed();
                        }}
                    }).setCancelable(false);
            AlertDialog alert = connectionAlert.create();
            alert.show();
        }else {
            AlertDialog.Builder connectionAlert = new AlertDialog.Builder(getContext());
            connectionAlert.setMessage(R.string.network_error)
                    .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onNewFragment();
                        }
                    })
                    .setNeutralButton(R.string.ok_button,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(getActivity() != null) {
                                if (getActivity().getFragmentManager().getBackStackEntryCount() > 0)
                                    getActivity().getFragmentManager().popBackStack();
                                else
                                    getActivity().onBackPressed();
                            }
                        }
                    }).setCancelable(false);
            AlertDialog alert = connectionAlert.create();
            alert.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.filter_inbox_menu, menu);
        // The first inflated item is taken as the filter icon that applyFilter tints.
        filterMenu = menu.getItem(0);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        int id = menuItem.getItemId();
        switch (id){
            case R.id.filter_messages :
                showFilterDialog();
                break;

        }
        // The superclass result is returned for every item, including the filter item.
        return(super.onOptionsItemSelected(menuItem));

    }

    /**
     * The id is read from the adapter's items at this position. Every adapter item with that id is
     * removed, from downloadedList and the stored messages too, then the server is asked to delete
     * it.
     */
    private void deleteMessage(int position){

        // The id is read before the loop, because the loop removes items from the same list.
        String messageId= ((LabMinderNotificationMessage) _adapter.getItems().get(position)).get_id();

        Timber.i("LabMinder onSwiped item %s", position);
        // Removing through the iterator avoids the ConcurrentModificationException that a plain
        // list remove would cause inside the loop.
        Iterator<LabMinderNotificationMessage> iterator = _adapter.getItems().iterator();
        while(iterator.hasNext()){
            LabMinderNotificationMessage next = iterator.next();
            if(next.get_id().equals(messageId)){
                Timber.i( "LabMinder iterator is %s", next);
                iterator.remove();
                // It is also dropped from downloadedList, which applyFilter rebuilds from, so the
                // next refilter does not bring it back.
                downloadedList.remove(next);
                db.messagesDAO().deleteMessages(next);
            }
        }
        _adapter.notifyDataSetChanged();

        // The server is told to delete only after the local removal; the reply is ignored.
        new LabWebservice(getActivity(), new

                SetLabMinderMessageStatus(_username, messageId, "delete", new

                MessageStatusResultListener())).

                execute();
        Toast.makeText(getActivity(), "Loading...", Toast.LENGTH_LONG).show();

    }

    /**
     * Singleton. It updates the fragment's statics, replaces downloadedList and stores each
     * message in the local db. It also adds each type to typeList in first-seen order, without
     * duplicates. inboxIsEmpty tells whether this download had no messages.
     */
    private static final class NotificationsResultListener extends LabEndpointResultListener<GetUserNotifications> {

        private static final NotificationsResultListener INSTANCE = new NotificationsResultListener();

        @Override
        public boolean onPostExecute(GetUserNotifications webservice) {
            Timber.i("OnPostExecute");

            // A finished download clears the pending-refresh flag that row taps and push opens
            // set.
            statusIconUpdated = true;
            dataIsDownloaded = true;
            // Each download gets a fresh list rather than appending to the previous one.
            downloadedList = new ArrayList();
            List<LabMinderNotificationMessage> notifications = webservice.getNotifications();
            Timber.i( "OnPostExecute Notifications size: %s", notifications.size());
            // A response with zero notifications sets inboxIsEmpty, which updateUi shows as the
            // no-messages text.
            inboxIsEmpty = notifications.size() == 0;

            for (LabMinderNotificationMessage message : notifications) {
                // Every message is also written to the local database, which the adapter's reload
                // reads.
                db.messagesDAO().insertMessage(message);

                String type = message.get_type();

                // The contains check keeps typeList distinct; for example, types A, B, A give [A,
                // B].
                if(!typeList.contains(type))
                    typeList.add(type);

            }


            downloadedList.addAll(notifications);
            return true;
        }

    }

    private void showFilterDialog() {

        // Nothing opens before a download, because typeList comes from it.
        if(dataIsDownloaded) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.filter_dialog, null);
            dialogBuilder.setView(dialogLayout);
            // Apply saves the switch state and refilters at once.
            dialogBuilder.setPositiveButton(getString(R.string.labminder_apply_filter_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Switch unreadSwitch = dialogLayout.findViewById(R.id.unreadFilterSwitch);
                            showUnreadOnly = unreadSwitch.isChecked();
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(getString(R.string.labminder_filter_unread), showUnreadOnly).apply();
                            applyFilter();


                        }
                    });
            // The switch and type list are filled after show(); they belong to the inflated
            // layout, so the visible dialog updates.
            dialogBuilder.show();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // showUnreadOnly is reloaded from the preferences, so the switch opens in its last
            // applied state.
            showUnreadOnly = sharedPref.getBoolean(getActivity().getString(R.string.labminder_filter_unread), false);
            Switch unreadSwitch = dialogLayout.findViewById(R.id.unreadFilterSwitch);
            unreadSwitch.setChecked(showUnreadOnly);


            RecyclerView recyclerView = dialogLayout.findViewById(R.id.filter_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            recyclerView.setAdapter(new LabMinderNotificationFilterTypeAdapter(typeList));
        }
    }

    /**
     * Each call starts from the full downloadedList, so filters never stack. The stored type set
     * and the unread-only flag then narrow it, the icon tint and clear button are updated, and the
     * adapter redraws.
     */
    public void applyFilter(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This is null when no type set is stored, for example after Clear.
        Set<String> checkedSet = sharedPref.getStringSet(getActivity().getString(R.string.labminder_filter_hashset), null);
        filteredList = new ArrayList<LabMinderNotificationMessage>();
        _adapter.getItems().clear();
        _adapter.getItems().addAll(downloadedList);
        Iterator<LabMinderNotificationMessage> iterator = _adapter.getItems().iterator();

        // The icon stays plain and the clear button hidden only when there is no stored set and
        // unread-only is off. A stored set, even an empty one, tints the icon and shows the
        // button.
        if(checkedSet == null && !showUnreadOnly){
            if(filterMenu!=null)
                filterMenu.getIcon().mutate().clearColorFilter();
            if(clearButtonLayout!=null){
                clearButtonLayout.setVisibility(View.GONE);
            }
        }else {
            if (filterMenu != null)

                filterMenu.getIcon().mutate().setColorFilter(getActivity().getResources().getColor(R.color.yellow_filter_icon), PorterDuff.Mode.SRC_IN);
            if (clearButtonLayout != null) {
                clearButtonLayout.setVisibility(View.VISIBLE);
            }
        }
        // An empty set prints as "[]", which is two characters, so a length above 2 means at least
        // one type is checked; {"X"} prints as "[X]".
        if(checkedSet != null && checkedSet.toString().length()>2) {

            while (iterator.hasNext()) {
                LabMinderNotificationMessage next = iterator.next();

                // A message is kept if its type is in the set, and with unread-only on its status
                // must also equal "unread". For example, with {A} and unread-only on, A/unread is
                // kept, while A/read and B/unread are dropped.
                for(String s: checkedSet) {
                    if (next.get_type().equals(s)) {
                        if(showUnreadOnly && next.get_status().equals("unread")){
                            filteredList.add(next);
                        }else if(!showUnreadOnly){
                            filteredList.add(next);
                        }

                    }

                }

            }

            _adapter.getItems().clear();
            _adapter.getItems().addAll(filteredList);
        }else{ //no type check selected

            // With no types checked, unread-only removes only items whose status is "read"; items
            // with any other status stay.
            if(showUnreadOnly){
                while (iterator.hasNext()) {
                    LabMinderNotificationMessage next = iterator.next();
                    if(next.get_status().equals("read")){
                      iterator.remove();
                    }
                }

            }
        }
        _adapter.notifyDataSetChanged();
    }

}
