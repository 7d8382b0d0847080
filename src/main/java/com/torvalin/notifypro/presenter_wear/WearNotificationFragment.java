/*
 * Builds one page of a notification viewer. onCreateView inflates a light or dark layout based on
 * WearNotificationActivity's static flags. loadNotification then takes the StatusBarNotification
 * at the "index" argument from the application's Storage and copies its title, text, large icon,
 * actions and text lines into fields, which the bind and fill methods turn into views. If Storage
 * yields no notification, valid stays false and the bare layout is returned. Privacy-marked apps
 * get generic text, with the real content shown on long press when that preference is on. Expanded
 * mode adds action buttons that fire PendingIntents through sendIntent, or media key buttons for
 * music apps without actions, and newer platforms can add a quick-reply strip.
 */
package com.torvalin.notifypro.presenter_wear;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper;
import com.torvalin.notifypro.AppPreferences;
import com.torvalin.notifypro.Storage;
import com.torvalin.notifypro.extractor.NotificationViews;
import com.torvalin.notifypro.quickreply.QuickReply;
import com.torvalin.notifypro.presenter.NotificationActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class WearNotificationFragment extends Fragment {
    Bitmap largeIcon;
    String title = "", text = "", time = "", packageName = "";
    StatusBarNotification notification;
    View rootView;
    QuickReply quickReplyAction;
    Notification.Action[] actions;
    /**
     * Boxed flag, set true at the start of every onCreateView and cleared by loadNotification when
     * Storage has no notification at the index.
     */
    Boolean valid;
    CharSequence[] textLines;
    AppPreferences preferences;
    /**
     * Result of addActionButtons: the full action count, or 3 when media buttons replaced an empty
     * action list.
     */
    int buttonCount = 0;
    /**
     * Playback state read once in addMediaButtons to choose each media button's starting icon.
     */
    boolean musicActive;
    AudioManager audioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment is rebuilt with its activity rather than kept, so every field is refilled
        // through loadNotification.
        setRetainInstance(false);
        valid = true;
        if (WearNotificationActivity.ambientDark)
            rootView = inflater.inflate(R.layout.fragment_wear_notification_dark, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_wear_notification, container, false);

        // Must run before the preferences checks, because packageName and title are only filled
        // here.
        loadNotification(rootView);
        preferences = new AppPreferences(rootView.getContext());
        if (valid) {
            // A stored height of 0 or less, or exactly 120, leaves the scroll view's heightDp
            // untouched; any other value, such as 200, is applied.
            if (preferences.getWearFragmentHeight() > 0 && preferences.getWearFragmentHeight() != 120) {//<--set a specific height based on preferences
                ((CustomScrollView) rootView.findViewById(R.id.bodyTextLayoutParent)).heightDp = preferences.getWearFragmentHeight();
            }

            if (preferences.isAppMarkedPrivacy(packageName)) { // only show a generic message like "New Notification"
                TextView smallText = (TextView) rootView.findViewById(R.id.smallTextView);
                // With showTitle the real title stays and the body reads as a new notification;
                // otherwise the title itself becomes generic and the body says content is hidden.
                if (WearNotificationActivity.showTitle) {
                    setTitle(rootView, title);
                    smallText.setText(R.string.new_notification);
                } else {
                    setTitle(rootView, getString(R.string.new_notification));
                    smallText.setText(R.string.content_not_shown);
                }
                smallText.setVisibility(View.VISIBLE);
                if (preferences.isShowOnLongPress()) {
                    // Long press swaps in the real body and title. If the text is empty and there
                    // are no lines, the generic body text stays. Returning false leaves the event
                    // unconsumed.
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            fillBody(v);
                            setTitle(v, title);
                            return false;
                        }
                    });
                }
            } else {
                setTitle(rootView, title);
                fillBody(rootView);
            }
            bindSideIcon(rootView);
            bindTime(rootView);
            bindPackageIcon(rootView);
            // Action and media buttons appear only in expanded mode, but the quick-reply button
            // below does not depend on it.
            if (WearNotificationActivity.showExpanded) {
                buttonCount = addActionButtons(rootView);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (preferences.isShowQuickreply())
                    setupQuickReply(rootView);
            }
        }

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void loadNotification(View view) {
        // The index comes from WearPagerAdapter.getItem and is looked up in the application-level
        // Storage, not in the adapter's own list.
        notification = ((Storage) view.getContext().getApplicationContext()).getNotificationAt(getArguments().getInt("index"));
        // check if we have loaded null notification
        if (notification == null) {
            valid = false;
            return;
        }
        Bundle extras = notification.getNotification().extras;

        // Title stays empty when the extra is absent.
        if (extras.get(Notification.EXTRA_TITLE) != null) {
            title = extras.get(Notification.EXTRA_TITLE).toString();
        }
        // Expanded mode on Lollipop and later prefers the big text; otherwise the plain text is
        // used.
        if (WearNotificationActivity.showExpanded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && extras.get(Notification.EXTRA_BIG_TEXT) != null) {
            text = extras.get(Notification.EXTRA_BIG_TEXT).toString();
        } else if (extras.get(Notification.EXTRA_TEXT) != null) {
            text = extras.get(Notification.EXTRA_TEXT).toString();
        }

        // Summary text is the last fallback; a notification carrying only a summary such as "3
        // new" shows that as its body.
        if (text == null || text.isEmpty()) {
            if (extras.get(Notification.EXTRA_SUMMARY_TEXT) != null)
                text = extras.get(Notification.EXTRA_SUMMARY_TEXT).toString();
        }

        Object icon = extras.get(Notification.EXTRA_LARGE_ICON);
        // From API 23 the extra holds an Icon; only a bitmap drawable gives a picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && icon instanceof Icon) {
            Drawable drawable = ((Icon) icon).loadDrawable(view.getContext());
            largeIcon = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        } else {
            // Before API 23 the extra is cast straight to Bitmap, and a missing extra leaves
            // largeIcon null.
            largeIcon = (Bitmap) icon;
        }
        actions = notification.getNotification().actions;
        // Inbox-style lines; null when the notification has none, which fillBody treats like an
        // empty array.
        textLines = (CharSequence[]) extras.get(Notification.EXTRA_TEXT_LINES);
        packageName = notification.getPackageName();
    }

    private void setTitle(View view, String titleText) {
        TextView tv = (TextView) view.findViewById(R.id.titleView);
        tv.setText(titleText);
        // A size of 0 keeps the layout's own text size.
        if (WearNotificationActivity.titleFontSize != 0)
            tv.setTextSize(WearNotificationActivity.titleFontSize);
    }

    private void fillBody(View view) {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.bodyTextLayout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Single-text path when not expanded or there are no lines. Empty text leaves
        // smallTextView as it was, which is hidden unless the privacy branch showed it.
        if (!WearNotificationActivity.showExpanded || textLines == null || textLines.length <= 0) {
            if (!text.isEmpty()) {
                TextView tv = (TextView) view.findViewById(R.id.smallTextView);
                tv.setVisibility(View.VISIBLE);
                tv.setText(text);
                if (WearNotificationActivity.contentFontSize != 0)
                    tv.setTextSize(WearNotificationActivity.contentFontSize);
            }

        } else {
            // Cleared first because fillBody can run again, from the long press or from
            // loadRemoteText, and lines would otherwise be added twice.
            layout.removeAllViews();
            for (CharSequence line : textLines) {
                TextView tv = (TextView) View.inflate(view.getContext(), R.layout.body_textview, null);
                tv.setText(line);
                if (WearNotificationActivity.contentFontSize != 0)
                    tv.setTextSize(WearNotificationActivity.contentFontSize);
                // Line views come from their own layout, so dark mode colors them white here.
                if (WearNotificationActivity.ambientDark)
                    tv.setTextColor(Color.WHITE);
                layout.addView(tv, params);
            }
        }
    }

    private void bindSideIcon(View view) {
        if (!WearNotificationActivity.ambientDark) {
            // A random rainbow color is picked every time the view is built, so one notification
            // can get different colors when the page is recreated.
            int[] colors = getResources().getIntArray(R.array.rainbow);
            int colorIndex = new Random().nextInt(colors.length);
            int color = colors[colorIndex];
            Drawable sidebarDrawable = view.getResources().getDrawable(R.drawable.circle_dark);
            if (sidebarDrawable != null) {
                sidebarDrawable.setColorFilter(color,
                        PorterDuff.Mode.SRC_ATOP);
                ((ImageView) view.findViewById(R.id.backColorView))
                        .setImageDrawable(sidebarDrawable);
            }
        }
        ImageView smallIcon = (ImageView) view.findViewById(R.id.sideIconView);
        // A circular contact picture is used only with contactPic on, a large icon present and
        // dark mode off; otherwise the notification's small icon is shown.
        if (WearNotificationActivity.contactPic && largeIcon != null && !WearNotificationActivity.ambientDark) {
            RoundedBitmapDrawable roundIconDrawable =
                    RoundedBitmapDrawableFactory.create(getResources(), largeIcon);
            roundIconDrawable.setCircular(true);
            smallIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            smallIcon.setImageDrawable(roundIconDrawable);
        } else {
            smallIcon.setImageDrawable(NotificationActivity.getNotificationIcon(view.getContext(), notification));
        }
    }

    private void bindPackageIcon(View view) {
        // Dark mode shows no app icon.
        if (WearNotificationActivity.ambientDark)
            return;
        try {
            ((ImageView) view.findViewById(R.id.packageImageView)).setImageDrawable(
                    view.getContext().getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves the icon view empty.
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private int addActionButtons(final View view) {
        int numOfActions = 0;
        if (actions != null) {
            // Counts every action, including the ones skipped below.
            numOfActions = actions.length;
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.buttonLayout);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < actions.length; i++) {
                // For the package in AppHelper.googleMusicPackage, actions at index 0 and 4 get no
                // button.
                if (notification.getPackageName().equals(AppHelper.googleMusicPackage) && (i == 0 || i == 4))
                    continue;
                final Notification.Action action = actions[i];
                final Button button = new Button(view.getContext());
                button.setText(action.title.toString().toUpperCase());
                button.setTextColor(Color.rgb(128, 128, 128));
                button.setTextSize(14f);
                if (WearNotificationActivity.ambientDark)
                    button.setBackground(getResources().getDrawable(R.drawable.action_btn_bg_dark));
                else
                    button.setBackground(getResources().getDrawable(R.drawable.action_btn_bg));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (WearNotificationActivity.hapticEnabled)
                            button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        // A short press passes forceLaunch true and a long press passes false;
                        // sendIntent compares this with actionUnlock to decide whether to dismiss
                        // the keyguard.
                        sendIntent(action.actionIntent, true);
                    }
                });

                button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (WearNotificationActivity.hapticEnabled)
                            button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        // Long press sends with forceLaunch false, the opposite unlock choice from
                        // a short press.
                        sendIntent(action.actionIntent, false);
                        return false;
                    }
                });

                layout.addView(button, params);
            }
        }
        // Media buttons appear only when the notification has no actions and comes from a music
        // app. The method then reports a fixed 3, whatever number of buttons were added.
        if (numOfActions == 0 && AppHelper.isMusicApp(notification.getPackageName())) {
            addMediaButtons(view);
            // With no title from the extras, text is scraped from the notification's RemoteViews
            // instead.
            if (TextUtils.isEmpty(title))
                loadRemoteText(view);
            numOfActions = 3;
        }
        return numOfActions;
    }

    public void bindTime(View view) {
        TextView timeView = (TextView) view.findViewById(R.id.timeView);
        // The notification's when timestamp is formatted with the device's 12- or 24-hour time
        // format and kept in time.
        Date date = new Date(notification.getNotification().when);
        time = DateFormat.getTimeFormat(view.getContext()).format(date);
        timeView.setText(time);
    }

    private void setupQuickReply(View v) {
        // A null result adds no quick-reply button.
        quickReplyAction = QuickReply.fromNotification(notification.getNotification());
        if (quickReplyAction != null)
            addQuickReplyButton(v);
    }

    private void addQuickReplyButton(final View view) {
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.buttonLayout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Button button = new Button(view.getContext());
        button.setText("QUICKREPLY");
        button.setTextColor(Color.rgb(128, 128, 128));
        button.setTextSize(14f);
        if (WearNotificationActivity.ambientDark)
            button.setBackground(getResources().getDrawable(R.drawable.action_btn_bg_dark));
        else
            button.setBackground(getResources().getDrawable(R.drawable.action_btn_bg));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the whole button row and shows the reply strip, focusing its text field.
                layout.setVisibility(View.GONE);
                view.findViewById(R.id.reply_strip_root).setVisibility(View.VISIBLE);
                final TextView replyText = (TextView) view.findViewById(R.id.reply_strip_text);
                replyText.requestFocus();
                // The send listener is attached only when the strip opens, and each opening
                // replaces it.
                view.findViewById(R.id.reply_strip_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Hide the keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // Sends the typed text using the action found in setupQuickReply.
                        QuickReply.send(getActivity(), replyText.getText().toString(), quickReplyAction);
                    }
                });

            }
        });
        layout.addView(button, params);
    }

    private void addMediaButtons(View view) {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.buttonLayout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The AudioManager is fetched once and kept, because the click handlers and the delayed
        // icon refresh use it too.
        if (audioManager == null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null)
            musicActive = audioManager.isMusicActive();
        // One ImageButton for each AppHelper media key code, with its icon chosen from the key and
        // the current playback state.
        for (final int keyCode : AppHelper.mediaKeyCodes) {
            final ImageButton button = new ImageButton(view.getContext());
            button.setImageResource(AppHelper.getMediaIconRes(keyCode, musicActive));
            button.setColorFilter(Color.rgb(128, 128, 128));
            button.setBackground(getResources().getDrawable(WearNotificationActivity.ambientDark ? R.drawable.action_btn_bg_dark : R.drawable.action_btn_bg));
            button.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(View v) {
                    if (WearNotificationActivity.hapticEnabled)
                        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Down then up through AudioManager forms one key press sent to the system's
                    // current media handler.
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                    ((DeadlineSetter) getActivity()).setDeadline(System.currentTimeMillis() + 500);
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // After 500 ms the playback state is read again, and the play/pause icon
                        // flips to match.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                button.setImageResource(AppHelper.getMediaIconRes(keyCode, audioManager.isMusicActive()));
                            }
                        }, 500);
                    }
                }
            });

            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (WearNotificationActivity.hapticEnabled)
                        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Long press instead broadcasts ACTION_MEDIA_BUTTON only to the notification's
                    // own package.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    intent.setPackage(notification.getPackageName());
                    KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);

                    // The same intent is sent twice, with EXTRA_KEY_EVENT replaced by the up event
                    // for the second send.
                    getActivity().sendOrderedBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDown), null);
                    getActivity().sendOrderedBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp), null);
                    ((DeadlineSetter) getActivity()).setDeadline(System.currentTimeMillis() + 500);
                    // Consuming the long press stops a click from following it.
                    return true;
                }
            });
            layout.addView(button, params);
        }
    }

    private void loadRemoteText(View view) {
        // The expanded view is preferred, with the collapsed content view as fallback.
        RemoteViews contentView = notification.getNotification().bigContentView;
        if (contentView == null)
            contentView = notification.getNotification().contentView;

        // A context for the posting package lets its layout resources resolve during inflation.
        LayoutInflater layoutInflater = (LayoutInflater)
                NotificationViews.createNotificationContext(view.getContext(), notification)
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentLayout;
        try {
            // Any failure in inflate or reapply is logged and leaves the title and body unchanged.
            contentLayout = (ViewGroup) layoutInflater.inflate(contentView.getLayoutId(), null);
            contentView.reapply(NotificationViews.createNotificationContext(view.getContext(), notification), contentLayout);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        NotificationViews.ViewFinder<TextView> finder = new NotificationViews.ViewFinder<>(TextView.class);
        ArrayList<TextView> textViews = finder.findViews(contentLayout);
        NotificationViews.removeLastUnwanted(textViews);

        if (textViews.size() == 0) return;
        // The largest text view becomes the title and the rest, in order, become lines; for views
        // A (largest), B and C the title is A and the lines are B, C.
        TextView largest = NotificationViews.largestTextView(textViews);
        textViews.remove(largest);
        title = largest.getText().toString();
        setTitle(view, title);
        int count = textViews.size();
        CharSequence[] textLines = new CharSequence[count];
        for (int i = 0; i < count; i++)
            textLines[i] = textViews.get(i).getText();
        // Replaces the inbox lines. This only runs in expanded mode, so fillBody shows them as
        // separate lines whenever at least one remains.
        this.textLines = textLines;
        fillBody(view);
    }

    public void sendIntent(final PendingIntent pendingIntent, boolean forceLaunch) {
        // The keyguard is dismissed only when forceLaunch differs from actionUnlock.
        if (WearNotificationActivity.actionUnlock != forceLaunch) {
            // From Lollipop on, the window also stops showing over the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); //<--stop showing over the lock screen
            }
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); //<--dismiss the keyguard before performing action
        }
        // The intent is sent 100 ms later on this thread's Handler, after the window flags are
        // set. A cancelled intent is logged and ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }
}
