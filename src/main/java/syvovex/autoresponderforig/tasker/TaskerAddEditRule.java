/*
 * Builds the screen where one auto-reply rule is created or edited, then returns the finished rule
 * to its caller as string extras on a RESULT_OK Intent; the database is only read here, never
 * written. onCreate binds every view and wires the listeners. When the launching intent carries
 * data "edit_rule", it loads one row of the rules table and unpacks its reply_message string into
 * one of three places, chosen by multiple_replies: the plain reply fields, the GPT fields or the
 * webhook key/value rows. The Dialogflow, GPT, webhook and Tasker modes exclude one another
 * through their set...Enabled methods, which share the optionLocked flag and the replyInputs and
 * webhookRows lists. The save button packs the fields back with the same "<#>", "<##>" and "///"
 * separators the loader splits on, so both sides must change together, and billing callbacks reach
 * enableAllOptions to unlock the gated controls.
 */
package syvovex.autoresponderforig.tasker;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import eb.AnswerReplacement;

import fb.ReplacementAdapter;

import hb.BillingClient;
import hb.BillingListener;
import hb.PurchaseManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jb.DatabaseHelper;

import org.apache.commons.lang3.StringUtils;

import utils.ConditionChecks;
import qb.PauseController;

import syvovex.autoresponderforig.R;
import syvovex.autoresponderforig.Tasker;


public class TaskerAddEditRule extends AppCompatActivity implements BillingListener {

    /**
     * Matches control (Cc), format (Cf), private-use (Co) and unassigned (Cn) code points, except
     * whitespace, the zero-width joiner U+200D and variation selector U+FE0F, so joined emoji
     * sequences survive. The save button removes every match from the received-message text: "hi",
     * then U+200B, then "you" becomes "hiyou", because U+200B is a format character outside the
     * exclusions.
     */
    private static final Pattern controlCharsPattern = Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200D\uFE0F]]");
    /**
     * The minimum multiple-reply delay last copied into the maximum field. While the maximum still
     * equals it, the user has not edited the maximum by hand, so the watcher keeps copying new
     * minimums across.
     */
    String previousMultipleReplyDelay;
    /**
     * Same role for the single reply delay: holds the minimum text last copied into replyDelayMax,
     * so later minimum edits keep overwriting the maximum until the user changes the maximum
     * directly.
     */
    String previousReplyDelayMax;
    /**
     * Created in onCreate before purchaseManager, which is built from this client's product list;
     * isPremium asks it directly whether the purchase exists.
     */
    private BillingClient billingClient;
    RelativeLayout timesLayout;
    RelativeLayout dialogflowLanguageLayout;
    CheckBox dialogflowBetaCheckBox;
    TextView multipleRepliesLabel;
    TextView multipleReplyDelayLabel;
    TextView replyMessageLabel;
    Spinner pauseSpinner;
    EditText pauseValue;

    LinearLayout headerLayout;
    ConstraintLayout webhookSettingsLayout;
    ConstraintLayout gptSettingsLayout;

    EditText receivedMessage;
    EditText replyMessage;
    EditText specificContacts;
    EditText ignoredContacts;
    EditText replyDelay;
    EditText replyDelayMax;
    Button addReplyButton;
    Button removeReplyButton;
    ImageButton noReplyButton;
    ImageButton addTagsButton;
    ViewGroup replyMessageLayout;
    RadioButton contactsRadio;
    RadioButton groupsRadio;
    RadioButton bothRadio;
    RadioButton exactMatchRadio;
    RadioButton similarityMatchRadio;
    RadioButton patternMatchingRadio;
    RadioButton patternMatchingExpertRadio;
    RadioButton welcomeMessageRadio;
    RadioButton singleReplyRadio;
    RadioButton allRepliesRadio;
    RadioButton randomReplyRadio;
    ImageView dialogflowInfoIcon;
    ImageView gptInfoIcon;
    ImageView webhookInfoIcon;
    ImageView taskerInfoIcon;
    LinearLayout multipleReplyDelayLayout;
    RadioGroup patternMatchingGroup;
    TextInputLayout probabilityLayout;
    CheckBox probabilityCheckBox;
    EditText probabilityInput;
    CheckBox priorityNotificationCheckBox;
    CheckBox specificTimesCheckBox;
    CheckBox prevRuleTimeoutCheckBox;
    EditText prevRuleTimeoutSeconds;
    CheckBox screenOffCheckBox;
    CheckBox chargingCheckBox;
    CheckBox silentCheckBox;
    CheckBox doNotDisturbCheckBox;
    CheckBox carModeCheckBox;

    EditText mondayInput;
    EditText tuesdayInput;
    EditText wednesdayInput;
    EditText thursdayInput;
    EditText fridayInput;
    EditText saturdayInput;
    EditText sundayInput;
    Button getPremiumButton;
    CardView premiumCard;
    ImageView dialogflowLanguageInfoIcon;
    FloatingActionButton fab;
    ConstraintLayout optionsLayout;

    CheckBox dialogflowCheckBox;
    CheckBox gptCheckBox;
    EditText gptApiKey;
    EditText gptModel;
    EditText gptViolationReply;
    EditText gptPrefixReply;
    EditText gptMaxTokens;
    EditText gptTemperature;
    EditText gptTopP;
    EditText gptStopSequences;
    EditText gptPresencePenalty;
    EditText gptFrequencyPenalty;
    EditText gptErrorReply;

    CheckBox webhookCheckBox;
    CheckBox taskerCheckBox;

    EditText multipleReplyDelay;
    EditText multipleReplyDelayMax;

    EditText dialogflowLanguage;
    EditText webhookUrl;
    EditText webhookAuthUser;
    EditText webhookAuthPassword;

    /**
     * Extra reply EditTexts added below the fixed replyMessage field, kept in screen order. The
     * raw list is cast back to View or EditText wherever it is used. Index 0 is the second reply
     * slot, because save joins replyMessage first and then these fields in list order.
     */
    List replyInputs = new ArrayList<>();
    /**
     * One View[] per webhook header row, in the order the rows were added: index 0 is the row
     * layout, 1 the key field, 2 the value field. The save loop, the tag picker and the emptiness
     * check in setWebhookEnabled all rely on these positions.
     */
    List webhookRows = new ArrayList<>();

    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    private FirebaseAnalytics analytics;
    SharedPreferences preferences;

    /**
     * -1 marks a new rule. Edit mode replaces it with the "id" extra, and the save sends it back
     * as a string, so a new rule returns "-1" to the caller.
     */
    private int ruleId = -1;
    /**
     * Holds the reply text that was in replyMessage when Dialogflow mode was switched on;
     * switching the mode off puts this text back into the field.
     */
    String savedDialogflowToken = "";
    /**
     * Holds the field text present when Dialogflow mode was switched off, and is shown again when
     * the mode is switched back on, so toggling back and forth keeps both texts.
     */
    String savedReplyMessage = "";
    /**
     * cardShown, premiumButtonShown and optionsShown each limit showOptionCards to one slide-up
     * reveal of its view per screen instance.
     */
    boolean cardShown = false;
    boolean premiumButtonShown = false;
    boolean optionsShown = false;
    Menu menu;
    boolean hasGoProMenu = false;
    boolean editMode = false;
    /**
     * 0 means no Dialogflow mode. The values 1 and 2 are set only while loading a rule stored as
     * "dialogflow" or "dialogflow2". The save turns them back into those same multiple_replies
     * values, ahead of the GPT, webhook and plain branches.
     */
    int dialogflowVersion = 0;

    /**
     * True while an integration mode controls the reply-mode radios. The set...Enabled methods
     * write it, and enableAllOptions reads it to decide which radios and add/remove buttons may be
     * enabled again.
     */
    boolean optionLocked = false;
    private ContextThemeWrapper dialogContext;

    private PurchaseManager purchaseManager;
    /**
     * Becomes true only in enableAllOptions. While it is false, error scrolling aims at the
     * premium button instead of the premium card, and showOptionCards reveals that button.
     */
    boolean premiumUnlocked = false;

    /**
     * Builds the screen in one pass: view lookup, static listeners, billing, optional loading of
     * an existing rule, then the listeners whose behaviour depends on whether a rule was loaded.
     * Everything from the received-message watcher down to the save button is wired only when the
     * intent carries a non-null "data" extra, so a launch without that extra leaves the save
     * button with no click handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);

        // Colors the status bar with the dark primary color before the recents entry is given its
        // own look.
        Window window = getWindow();
        int statusBarColor = getResources().getColor(R.color.colorPrimaryDark);
        window.setStatusBarColor(statusBarColor);

        // Gives the recents entry the app title, the launcher icon and the primary color.
        Resources systemResources = getResources();
        Bitmap appIconBitmap = BitmapFactory.decodeResource(systemResources, R.mipmap.ic_launcher);
        int appColor = systemResources.getColor(R.color.colorPrimary);
        String appTitle = getString(R.string.app_name);
        ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(appTitle, appIconBitmap, appColor);
        setTaskDescription(taskDesc);

        // Shows the up arrow, which onOptionsItemSelected turns into finishing the screen; zero
        // elevation removes the bar's shadow so it joins the content below.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setElevation(0);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        fab = findViewById(R.id.fab);
        // Every dialog on this screen is built on this themed wrapper so they share the
        // MaterialAlertDialog style; the checkbox alert layouts are also inflated through a clone
        // bound to it.
        dialogContext = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);
        receivedMessage = findViewById(R.id.received_message);
        replyMessage = findViewById(R.id.reply_message);
        specificContacts = findViewById(R.id.specific_contacts);
        ignoredContacts = findViewById(R.id.ignored_contacts);
        replyDelay = findViewById(R.id.reply_delay);
        replyDelayMax = findViewById(R.id.reply_delay_max);
        contactsRadio = (RadioButton) findViewById(R.id.contacts);
        groupsRadio = (RadioButton) findViewById(R.id.groups);
        bothRadio = (RadioButton) findViewById(R.id.both);
        exactMatchRadio = (RadioButton) findViewById(R.id.exact_match);
        similarityMatchRadio = (RadioButton) findViewById(R.id.similarity_match);
        patternMatchingRadio = (RadioButton) findViewById(R.id.pattern_matching);
        patternMatchingExpertRadio = (RadioButton) findViewById(R.id.pattern_matching_expert);
        welcomeMessageRadio = (RadioButton) findViewById(R.id.welcome_message);
        patternMatchingGroup = findViewById(R.id.pattern_matching_radio_group);
        addReplyButton = findViewById(R.id.add_reply);
        removeReplyButton = findViewById(R.id.remove_reply);
        singleReplyRadio = (RadioButton) findViewById(R.id.multiple_replies_single);
        allRepliesRadio = (RadioButton) findViewById(R.id.multiple_replies_all);
        randomReplyRadio = (RadioButton) findViewById(R.id.multiple_replies_random);
        replyMessageLayout = findViewById(R.id.reply_message_layout);
        noReplyButton = findViewById(R.id.no_reply);
        addTagsButton = findViewById(R.id.add_tags);
        headerLayout = findViewById(R.id.header_linearLayout);
        webhookSettingsLayout = findViewById(R.id.webhook_settings_layout);
        gptSettingsLayout = findViewById(R.id.gpt_settings_layout);
        webhookUrl = findViewById(R.id.webhook_url);
        webhookAuthUser = findViewById(R.id.webhook_auth_user);
        webhookAuthPassword = findViewById(R.id.webhook_auth_pw);
        multipleRepliesLabel = findViewById(R.id.multiple_replies_text);
        specificTimesCheckBox = findViewById(R.id.specific_times);
        prevRuleTimeoutCheckBox = findViewById(R.id.prev_rule_timeout);
        prevRuleTimeoutSeconds = findViewById(R.id.prev_rule_timeout_seconds);
        probabilityLayout = findViewById(R.id.probability_layout);
        probabilityCheckBox = findViewById(R.id.probability_check);
        probabilityInput = findViewById(R.id.probability);
        priorityNotificationCheckBox = findViewById(R.id.priority_notification_checkbox);
        screenOffCheckBox = findViewById(R.id.screen_off);
        chargingCheckBox = findViewById(R.id.charging);
        silentCheckBox = findViewById(R.id.silent);
        doNotDisturbCheckBox = findViewById(R.id.do_not_disturb);
        carModeCheckBox = findViewById(R.id.car_mode);
        timesLayout = findViewById(R.id.times);
        mondayInput = findViewById(R.id.mo);
        tuesdayInput = findViewById(R.id.tu);
        wednesdayInput = findViewById(R.id.we);
        thursdayInput = findViewById(R.id.th);
        fridayInput = findViewById(R.id.fr);
        saturdayInput = findViewById(R.id.sa);
        sundayInput = findViewById(R.id.su);
        getPremiumButton = findViewById(R.id.get_premium);
        premiumCard = findViewById(R.id.card_view2);
        optionsLayout = findViewById(R.id.optionsLayout);
        multipleReplyDelayLabel = findViewById(R.id.multiple_reply_delay_text);
        multipleReplyDelayLayout = findViewById(R.id.multiple_reply_delay_layout);
        multipleReplyDelay = findViewById(R.id.multiple_reply_delay);
        multipleReplyDelayMax = findViewById(R.id.multiple_reply_delay_max);
        dialogflowCheckBox = (CheckBox) findViewById(R.id.dialogflow);
        gptCheckBox = (CheckBox) findViewById(R.id.gpt);
        gptApiKey = findViewById(R.id.gpt_api_key);
        gptModel = findViewById(R.id.gpt_model);
        gptViolationReply = findViewById(R.id.gpt_violation_reply);
        gptPrefixReply = findViewById(R.id.gpt_prefix_reply);
        gptMaxTokens = findViewById(R.id.gpt_max_tokens);
        gptTemperature = findViewById(R.id.gpt_temperature);
        gptTopP = findViewById(R.id.gpt_top_p);
        gptStopSequences = findViewById(R.id.gpt_stop_sequences);
        gptPresencePenalty = findViewById(R.id.gpt_presence_penalty);
        gptFrequencyPenalty = findViewById(R.id.gpt_frequency_penalty);
        gptErrorReply = findViewById(R.id.gpt_error_reply);
        webhookCheckBox = (CheckBox) findViewById(R.id.webhook);
        taskerCheckBox = (CheckBox) findViewById(R.id.tasker);
        replyMessageLabel = findViewById(R.id.reply_message_text);
        dialogflowLanguageLayout = findViewById(R.id.dialogflow_language_layout);
        dialogflowBetaCheckBox = findViewById(R.id.dialogflow_beta);
        dialogflowLanguageInfoIcon = findViewById(R.id.info_dialogflow_language);
        dialogflowLanguage = findViewById(R.id.dialogflow_language);
        pauseSpinner = findViewById(R.id.pause_spinner);
        pauseValue = findViewById(R.id.pause_value);
        // The shared activity_rule layout also holds sub-rule controls, which this screen hides.
        findViewById(R.id.add_subrule).setVisibility(View.GONE);
        findViewById(R.id.go_to_rule_checkbox).setVisibility(View.GONE);

        // With no input class given, these fields keep only the no-suggestions flag. setFilters
        // replaces any filters the layout declared, so a length limit from the XML no longer
        // applies and the only cap left is Integer.MAX_VALUE characters.
        replyDelay.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        replyDelay.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        replyDelayMax.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        replyDelayMax.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        multipleReplyDelay.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        multipleReplyDelay.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        multipleReplyDelayMax.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        multipleReplyDelayMax.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        prevRuleTimeoutSeconds.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        prevRuleTimeoutSeconds.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        probabilityInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        probabilityInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        pauseValue.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        pauseValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});

        // No code on this screen enables this box again, so Dialogflow mode is reached only by
        // loading a rule already stored in that mode.
        dialogflowCheckBox.setEnabled(false);

        analytics = FirebaseAnalytics.getInstance(this);

        getPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Checking "all replies" shows the delay-between-replies row, and checking another mode
        // hides it. The listener is attached before a rule is loaded, so loading an "all" rule
        // also reveals the row through it.
        allRepliesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setMultipleReplyDelayVisible(isChecked);
            }
        });

        ((Button) findViewById(R.id.facebook_like)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the five promo buttons opens a store page for its package id through
                // ConditionChecks.openAppPage and logs a Firebase Analytics event whose content
                // type names the button.
                ConditionChecks.openAppPage(TaskerAddEditRule.this, "syvovex.autoresponderforfb");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_fb");
                analytics.logEvent("promo_fb2", bundle);
            }
        });

        ((Button) findViewById(R.id.whatsapp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConditionChecks.openAppPage(TaskerAddEditRule.this, "syvovex.autoresponderforwa");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_wa");
                analytics.logEvent("promo_wa2", bundle);
            }
        });

        ((Button) findViewById(R.id.telegram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConditionChecks.openAppPage(TaskerAddEditRule.this, "syvovex.autoresponderfortg");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_tg");
                analytics.logEvent("promo_tg2", bundle);
            }
        });

        ((Button) findViewById(R.id.signal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConditionChecks.openAppPage(TaskerAddEditRule.this, "syvovex.autoresponderforsignal");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_sgnl");
                analytics.logEvent("promo_sgnl2", bundle);
            }
        });

        ((Button) findViewById(R.id.viber)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConditionChecks.openAppPage(TaskerAddEditRule.this, "syvovex.autoresponderforviber");

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "promo_vb");
                analytics.logEvent("promo_vb2", bundle);
            }
        });

        // The purchase manager takes the client's product list, so the client must exist first;
        // onResume refreshes the manager and onDestroy releases it.
        billingClient = new BillingClient(this);
        purchaseManager = new PurchaseManager(this, billingClient.getProducts());

        // Each info icon opens one explanatory dialog from the show...Info methods below; info and
        // info2 both open the contacts text.
        ImageView info = (ImageView) findViewById(R.id.info);
        ImageView infoSubrule = (ImageView) findViewById(R.id.info2);
        ImageView infoPattern = (ImageView) findViewById(R.id.info_pattern);
        ImageView infoPatternExpert = (ImageView) findViewById(R.id.info_pattern_expert);
        ImageView infoWelcomeMessage = (ImageView) findViewById(R.id.info_welcome_message);
        ImageView infoSpecificTimes = (ImageView) findViewById(R.id.info_specific_times);
        ImageView infoPrevRuleTimeout = (ImageView) findViewById(R.id.info_prev_rule_timeout);
        ImageView infoProbability = (ImageView) findViewById(R.id.info_probability);
        ImageView infoPriorityNotification = (ImageView) findViewById(R.id.info_priority_notification);
        ImageView infoReplyDelay = (ImageView) findViewById(R.id.info_delay);
        dialogflowInfoIcon = (ImageView) findViewById(R.id.info_dialogflow);
        gptInfoIcon = (ImageView) findViewById(R.id.info_gpt);
        webhookInfoIcon = (ImageView) findViewById(R.id.info_webhook);
        taskerInfoIcon = (ImageView) findViewById(R.id.info_tasker);
        ImageView infoPauseFor = (ImageView) findViewById(R.id.info_pause_for);
        ImageView infoExactMatch = (ImageView) findViewById(R.id.info_exact);
        ImageView infoSimilarityMatch = (ImageView) findViewById(R.id.info_similar);

        infoPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatternMatchingInfo();
            }
        });

        infoReplyDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReplyDelayInfo();
            }
        });

        infoPatternExpert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatternMatchingExpertInfo();
            }
        });

        infoWelcomeMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWelcomeMessageInfo();
            }
        });

        infoSimilarityMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimilarityMatchInfo();
            }
        });

        infoExactMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExactMatchInfo();
            }
        });

        infoPauseFor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPauseRuleForInfo();
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactsInfo();
            }
        });

        infoSubrule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactsInfo();
            }
        });

        infoSpecificTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpecificTimesInfo();
            }
        });

        infoPrevRuleTimeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevRuleTimeoutInfo();
            }
        });

        infoProbability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProbabilityInfo();
            }
        });

        infoPriorityNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriorityNotificationInfo();
            }
        });

        dialogflowInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogflowInfo();
            }
        });

        gptInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGptInfo();
            }
        });

        webhookInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebhookInfo();
            }
        });

        // The Tasker info icon opens the app's Tasker activity instead of a dialog.
        taskerInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTaskerApp();
            }
        });

        // Adds one more reply field below the last one and records it in replyInputs, so save can
        // read it and the remove button can take it off again.
        addReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText newReplyMessage = new EditText(TaskerAddEditRule.this);
                newReplyMessage.setHint(getResources().getString(R.string.reply_message_hint));
                newReplyMessage.setEms(10);
                newReplyMessage.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                newReplyMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                newReplyMessage.setSingleLine(false);
                newReplyMessage.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                replyInputs.add(newReplyMessage);
                newReplyMessage.setLayoutParams(new ActionBar.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                replyMessageLayout.addView(newReplyMessage, params);
                newReplyMessage.requestFocus();

                // A second reply only matters if the rule sends several. A rule still in single
                // mode moves to "all" when that radio is enabled, or to "random" otherwise; with
                // both disabled, the mode stays single.
                if (singleReplyRadio.isChecked()) {
                    if (allRepliesRadio.isEnabled()) {
                        allRepliesRadio.setChecked(true);
                        setMultipleReplyDelayVisible(true);
                    } else if (randomReplyRadio.isEnabled()) {
                        randomReplyRadio.setChecked(true);
                    }
                }
            }
        });

        // Keeps the maximum multiple-reply delay at or above the minimum. Trace: typing min "5"
        // while max is empty copies "5" and remembers it; min "50" finds max "5" equal to the
        // remembered value and copies again. After the user sets max "80", min "60" leaves it
        // alone, but min "90" overwrites it because 80 < 90.
        multipleReplyDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String min = s.toString();
                String max = multipleReplyDelayMax.getText().toString();

                // Any one condition is enough: max untouched since the last copy, max blank, max
                // "0", or max below min. Non-numeric text counts as 0 through parseIntOrZero, so a
                // max of "abc" is treated as zero and replaced.
                if (max.equals(previousMultipleReplyDelay)
                        || max.isEmpty()
                        || max.trim().equals("0")
                        || parseIntOrZero(max) < parseIntOrZero(min)) {
                    multipleReplyDelayMax.setText(s);
                    previousMultipleReplyDelay = multipleReplyDelay.getText().toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same rule for the single reply delay pair, tracked with previousReplyDelayMax.
        replyDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String min = s.toString();
                String max = replyDelayMax.getText().toString();

                if (max.equals(previousReplyDelayMax)
                        || max.isEmpty()
                        || max.trim().equals("0")
                        || parseIntOrZero(max) < parseIntOrZero(min)) {
                    replyDelayMax.setText(s);
                    previousReplyDelayMax = replyDelay.getText().toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Takes the newest extra reply field off both the layout and the list. With no extras it
        // does nothing, so the fixed first reply field can never be removed.
        removeReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (replyInputs.size() > 0) {
                    replyMessageLayout.removeView((View) replyInputs.get(replyInputs.size() - 1));
                    replyInputs.remove(replyInputs.size() - 1);
                }
            }
        });

        // This checkbox and the next two only show or hide the inputs they govern; the save reads
        // the checkbox states, not the visibility.
        specificTimesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specificTimesCheckBox.isChecked()) {
                    timesLayout.setVisibility(View.VISIBLE);
                } else {
                    timesLayout.setVisibility(View.GONE);
                }
            }
        });

        prevRuleTimeoutCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prevRuleTimeoutCheckBox.isChecked()) {
                    prevRuleTimeoutSeconds.setVisibility(View.VISIBLE);
                } else {
                    prevRuleTimeoutSeconds.setVisibility(View.GONE);
                }
            }
        });

        probabilityCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (probabilityCheckBox.isChecked()) {
                    probabilityLayout.setVisibility(View.VISIBLE);
                } else {
                    probabilityLayout.setVisibility(View.GONE);
                }
            }
        });

        // Tries a Custom Tab for the language reference page with a white toolbar. If building or
        // launching the tab throws, it falls back to ConditionChecks.openUrl with the same page.
        dialogflowLanguageInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                    intentBuilder.setShowTitle(true);
                    intentBuilder.setToolbarColor(Color.parseColor("#FFFFFF"));
                    CustomTabsIntent tab = intentBuilder.build();
                    tab.launchUrl(TaskerAddEditRule.this, Uri.parse("https://cloud.google.com/dialogflow/es/docs/reference/language"));
                } catch (Exception e) {
                    ConditionChecks.openUrl(TaskerAddEditRule.this, "https://cloud.google.com/dialogflow/es/docs/reference/language");
                }
            }
        });

        // The shared helper instance is tied to the application context, so it outlives this
        // activity; the same database handle serves the rule query and the tag picker query.
        dbHelper = DatabaseHelper.getInstance(this.getApplicationContext());
        database = dbHelper.getWritableDatabase();

        // Only a "data" extra equal to "edit_rule" loads a rule. Any other non-null value opens an
        // empty form with the full listener set.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("data") != null) {
            Cursor cursor = null;
            try {
                if (extras.getString("data").equals("edit_rule")) {
                    editMode = true;
                    getPremiumButton.setVisibility(View.GONE);

                    if (hasGoProMenu) {
                        menu.findItem(R.id.action_go_pro).setVisible(false);
                    }

                    // Bundle.getInt returns 0 when the "id" extra is missing, so the query then
                    // looks for row 0.
                    ruleId = extras.getInt("id");
                    String rowIDString = Integer.toString(ruleId);
                    String[] columns = {"_id", "received_message", "reply_message", "recipients", "contacts", "ignored_contacts", "reply_delay", "reply_delay_max", "multiple_reply_delay", "multiple_reply_delay_max", "disabled", "pattern_matching", "multiple_replies", "specific_times", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "req_screen_off", "req_charging", "req_silent", "req_do_not_disturb", "req_car_mode", "prev_rule_timeout", "priority_alert", "probability", "pause_type", "pause_value"};
                    String[] whereArgs = {rowIDString};
                    // The selection is by _id, so at most one row is expected, and only the first
                    // row is read.
                    cursor = database.query("rules", columns, "_id = ?", whereArgs, null, null, "order_id2");
                    // An id with no matching row makes the first getString throw. That exception,
                    // and a null text column reaching a switch, both land in the catch below. The
                    // catch closes the cursor, reports the rule as missing and closes the screen.
                    cursor.moveToFirst();

                    String receivedMessageString = cursor.getString(cursor.getColumnIndexOrThrow("received_message"));
                    String replyMessageString = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                    String recipients = cursor.getString(cursor.getColumnIndexOrThrow("recipients"));
                    String contacts = cursor.getString(cursor.getColumnIndexOrThrow("contacts"));
                    String ignoredContactsString = cursor.getString(cursor.getColumnIndexOrThrow("ignored_contacts"));
                    String replyDelayString = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                    String replyDelayMaxString = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                    String multipleReplyDelayString = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                    String multipleReplyDelayMaxString = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                    cursor.getInt(cursor.getColumnIndexOrThrow("disabled"));
                    String patternMatching = cursor.getString(cursor.getColumnIndexOrThrow("pattern_matching"));
                    String multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                    // Any stored value other than 1 counts as off.
                    int specificTimes = cursor.getInt(cursor.getColumnIndexOrThrow("specific_times")) == 1 ? 1 : 0;
                    String monday = cursor.getString(cursor.getColumnIndexOrThrow("monday"));
                    String tuesday = cursor.getString(cursor.getColumnIndexOrThrow("tuesday"));
                    String wednesday = cursor.getString(cursor.getColumnIndexOrThrow("wednesday"));
                    String thursday = cursor.getString(cursor.getColumnIndexOrThrow("thursday"));
                    String friday = cursor.getString(cursor.getColumnIndexOrThrow("friday"));
                    String saturday = cursor.getString(cursor.getColumnIndexOrThrow("saturday"));
                    String sunday = cursor.getString(cursor.getColumnIndexOrThrow("sunday"));
                    int screenOff = 0, charging = 0, silent = 0, doNotDisturb = 0, carMode = 0;
                    int prevRuleTimeout = 0, priorityNotification = 0;
                    // Defaults for NULL columns: the requirement flags and the timeout are off,
                    // and probability is 1, which the check below treats as no probability limit,
                    // leaving the box unchecked.
                    double probability = 1;

                    // Each optional column is tested for NULL before reading, so rows written
                    // before these columns were filled still load with the defaults above.
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("req_screen_off"))) {
                        screenOff = cursor.getInt(cursor.getColumnIndexOrThrow("req_screen_off"));
                    }

                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("req_charging"))) {
                        charging = cursor.getInt(cursor.getColumnIndexOrThrow("req_charging"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("req_silent"))) {
                        silent = cursor.getInt(cursor.getColumnIndexOrThrow("req_silent"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("req_do_not_disturb"))) {
                        doNotDisturb = cursor.getInt(cursor.getColumnIndexOrThrow("req_do_not_disturb"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("req_car_mode"))) {
                        carMode = cursor.getInt(cursor.getColumnIndexOrThrow("req_car_mode"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("prev_rule_timeout"))) {
                        prevRuleTimeout = cursor.getInt(cursor.getColumnIndexOrThrow("prev_rule_timeout"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert"))) {
                        priorityNotification = cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert"));
                    }
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("probability"))) {
                        probability = cursor.getDouble(cursor.getColumnIndexOrThrow("probability"));
                    }

                    String pauseType = cursor.getString(cursor.getColumnIndexOrThrow("pause_type"));
                    int pauseValueInt = cursor.getInt(cursor.getColumnIndexOrThrow("pause_value"));

                    // Every value is copied into locals before the cursor closes; everything below
                    // works only on those locals.
                    cursor.close();

                    if (screenOff == 1) {
                        screenOffCheckBox.setChecked(true);
                    }
                    if (charging == 1) {
                        chargingCheckBox.setChecked(true);
                    }
                    if (silent == 1) {
                        silentCheckBox.setChecked(true);
                    }
                    if (doNotDisturb == 1) {
                        doNotDisturbCheckBox.setChecked(true);
                    }
                    if (carMode == 1) {
                        carModeCheckBox.setChecked(true);
                    }
                    // A stored timeout of 0 means none, so the box stays unchecked and the seconds
                    // field keeps its layout visibility.
                    if (prevRuleTimeout != 0) {
                        prevRuleTimeoutCheckBox.setChecked(true);
                        prevRuleTimeoutSeconds.setText(String.valueOf(prevRuleTimeout));
                        prevRuleTimeoutSeconds.setVisibility(View.VISIBLE);
                    }
                    // Only values strictly between 0 and 1 check the box. The save writes "0."
                    // followed by the typed digits, so the field holds just the fraction digits.
                    if (probability < 1 && probability > 0) {
                        probabilityCheckBox.setChecked(true);
                        // ".#" prints no leading zero, and 340 fraction digits keep the format
                        // from rounding, so stripping non-digits leaves exactly what the save
                        // prefixes with "0.". Trace: 0.25 formats as ".25" and becomes "25"; 0.05
                        // gives ".05" and "05", which saves back as "0.05".
                        DecimalFormat decim = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
                        decim.setMaximumFractionDigits(340);
                        String currentProbability = decim.format(probability).replaceAll("[^0-9]", "");
                        probabilityInput.setText(currentProbability);
                        probabilityLayout.setVisibility(View.VISIBLE);
                    }
                    if (priorityNotification == 1) {
                        priorityNotificationCheckBox.setChecked(true);
                    }
                    if (pauseValueInt != 0) {
                        pauseValue.setText(String.valueOf(pauseValueInt));
                    }
                    // Spinner positions 0 to 4 are seconds, minutes, hours, days and messages, the
                    // same order the save maps back from getSelectedItemId. An empty type also
                    // selects seconds.
                    switch (pauseType) {
                        case "":
                            pauseSpinner.setSelection(0);
                            break;
                        case "seconds":
                            pauseSpinner.setSelection(0);
                            break;
                        case "minutes":
                            pauseSpinner.setSelection(1);
                            break;
                        case "hours":
                            pauseSpinner.setSelection(2);
                            break;
                        case "days":
                            pauseSpinner.setSelection(3);
                            break;
                        case "messages":
                            pauseSpinner.setSelection(4);
                            break;
                    }

                    // Any stored value other than c, g or b leaves the layout's default radio.
                    switch (recipients) {
                        case "c":
                            contactsRadio.setChecked(true);
                            break;
                        case "g":
                            groupsRadio.setChecked(true);
                            break;
                        case "b":
                            bothRadio.setChecked(true);
                            break;
                    }

                    // "none", which the save writes when exact match is chosen, hits no case and
                    // keeps the layout's default radio. A welcome rule also disables the
                    // received-message field and shows the placeholder as its hint, the same as
                    // the radio group listener does later.
                    switch (patternMatching) {
                        case "normal":
                            patternMatchingRadio.setChecked(true);
                            break;
                        case "similar":
                            similarityMatchRadio.setChecked(true);
                            break;
                        case "expert":
                            patternMatchingExpertRadio.setChecked(true);
                            break;
                        case "welcome":
                            welcomeMessageRadio.setChecked(true);
                            receivedMessage.setEnabled(false);
                            receivedMessage.setHint(("%" + getResources().getString(R.string.welcome_message) + "%").replace(" ", "_"));
                            break;
                    }

                    // The integration checkbox listeners are attached only after loading, so
                    // checking a box here fires nothing, and the matching set...Enabled method is
                    // called directly. For gpt3 and webhook only the lock is set here; their boxes
                    // are checked after the stored text has been parsed.
                    switch (multipleReplies) {
                        case "single":
                            singleReplyRadio.setChecked(true);
                            break;
                        case "all":
                            allRepliesRadio.setChecked(true);
                            setMultipleReplyDelayVisible(true);
                            break;
                        case "random":
                            randomReplyRadio.setChecked(true);
                            break;
                        // setDialogflowEnabled overwrites replyMessage with savedReplyMessage, so
                        // it must run before the token is put into the field further down.
                        case "dialogflow":
                            dialogflowCheckBox.setChecked(true);
                            setDialogflowEnabled(true);
                            optionLocked = true;
                            dialogflowVersion = 1;
                            break;
                        // "[beta]" is removed before the reply text is split, so the "///"
                        // language split below sees only the token and the language. Example:
                        // "abc///de[beta]" becomes "abc///de" and the beta box is checked.
                        case "dialogflow2":
                            dialogflowCheckBox.setChecked(true);
                            setDialogflowEnabled(true);
                            optionLocked = true;
                            dialogflowVersion = 2;
                            replyMessage.setEnabled(false);
                            if (replyMessageString.contains("[beta]")) {
                                dialogflowBetaCheckBox.setChecked(true);
                                replyMessageString = replyMessageString.replace("[beta]", "");
                            }
                            break;
                        case "gpt3":
                            optionLocked = true;
                            break;
                        case "webhook":
                            optionLocked = true;
                            break;
                        case "tasker":
                            taskerCheckBox.setChecked(true);
                            setTaskerEnabled(true);
                            optionLocked = true;
                            break;
                    }

                    // GPT rules pack the prompt and eleven settings into reply_message, separated
                    // by "<#>". Index 0 is the prompt, and it is shown even when the rest cannot
                    // be parsed.
                    if (multipleReplies.equals("gpt3")) {
                        // Adjacent separators give empty fields instead of being merged, so an
                        // empty prefix reply stays at index 4 and does not shift the later
                        // settings left.
                        String[] gptFields = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyMessageString, "<#>");
                        replyMessage.setText(gptFields[0]);

                        // Eleven fields cover the prompt through the frequency penalty, and a
                        // twelfth holds the error reply; when it is absent, the default error text
                        // is shown. Fewer than eleven fields leave GPT mode off and release the
                        // lock set in the switch above.
                        if (gptFields.length >= 11) {
                            String gptApiKeyText = gptFields[1];
                            String model = gptFields[2];
                            String violationReply = gptFields[3];
                            String gptPrefixReplyText = gptFields[4];
                            String maxTokens = gptFields[5];
                            String temperature = gptFields[6];
                            String topP = gptFields[7];
                            String stopSequences = gptFields[8];
                            String presencePenalty = gptFields[9];
                            String frequencyPenalty = gptFields[10];

                            gptApiKey.setText(gptApiKeyText);
                            gptModel.setText(model);
                            gptViolationReply.setText(violationReply);
                            gptPrefixReply.setText(gptPrefixReplyText);
                            gptMaxTokens.setText(maxTokens);
                            gptTemperature.setText(temperature);
                            gptTopP.setText(topP);
                            gptStopSequences.setText(stopSequences);
                            gptPresencePenalty.setText(presencePenalty);
                            gptFrequencyPenalty.setText(frequencyPenalty);

                            if (gptFields.length >= 12) {
                                String gptErrorMessage = gptFields[11];
                                gptErrorReply.setText(gptErrorMessage);
                            } else {
                                gptErrorReply.setText(getString(R.string.gpt_error_message));
                            }

                            gptCheckBox.setChecked(true);
                            setGptEnabled(true);
                        } else {
                            optionLocked = false;
                        }
                    } else {
                        // Webhook rules store "url[<#>user<#>password]" followed by
                        // "<##>key[<#>value]" for each header. Trace: "u<#>a<#>b<##>k1<#>v1<##>k2"
                        // fills URL u, user a and password b, then rows (k1, v1) and (k2, empty).
                        if (multipleReplies.equals("webhook")) {
                            String[] url = replyMessageString.split("<##>");
                            for (int i = 0; i < url.length; i++) {
                                String[] data = url[i].split("<#>");
                                if (i == 0) {
                                    webhookUrl.setText(data[0]);
                                    if (data.length > 1) {
                                        webhookAuthUser.setText(data[1]);
                                    }
                                    if (data.length > 2) {
                                        webhookAuthPassword.setText(data[2]);
                                    }
                                } else {
                                    if (data.length > 1) {
                                        addWebhookRow(data[0], data[1]);
                                    } else {
                                        addWebhookRow(data[0], null);
                                    }
                                }
                            }
                            // Loaded keys are set before addWebhookRow attaches its watcher, so
                            // they create no blank row; one is added here so a free row remains
                            // for new input. With no stored headers, setWebhookEnabled adds that
                            // row instead.
                            if (url.length > 1) {
                                addEmptyWebhookRow();
                            }
                            webhookCheckBox.setChecked(true);
                            setWebhookEnabled(true);
                        } else {
                            // Plain, Tasker and Dialogflow replies are "<#>"-separated slots:
                            // "Hi<#>Hello<#>Hey" puts "Hi" in replyMessage and two extra fields
                            // after it. String.split drops trailing empty slots, so "Hi<#>" loads
                            // as a single reply.
                            String[] replySlots = replyMessageString.split("<#>");

                            if (multipleReplies.equals("dialogflow2") || multipleReplies.equals("dialogflow")) {
                                // When a "///" language suffix is present, the language goes to
                                // its own field and the first reply slot keeps the token.
                                String[] splitToken = replySlots[0].split("///");
                                if (splitToken.length > 1) {
                                    replySlots[0] = splitToken[0];
                                    String language = splitToken[1];
                                    dialogflowLanguage.setText(language);
                                }
                            }

                            if (replySlots.length > 0) {
                                replyMessage.setText(replySlots[0]);
                            }

                            // Extra fields are built the same way as by the add-reply button and
                            // registered in replyInputs, so save and remove treat them alike.
                            if (replySlots.length > 1) {
                                for (int i = 1; i < replySlots.length; i++) {
                                    EditText newReplyMessage = new EditText(TaskerAddEditRule.this);
                                    newReplyMessage.setHint(getResources().getString(R.string.reply_message_hint));
                                    newReplyMessage.setEms(10);
                                    newReplyMessage.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                                    newReplyMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                    newReplyMessage.setSingleLine(false);
                                    newReplyMessage.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    replyInputs.add(newReplyMessage);
                                    newReplyMessage.setLayoutParams(new ActionBar.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                    newReplyMessage.setText(replySlots[i]);
                                    replyMessageLayout.addView(newReplyMessage, params);
                                }
                            }
                        }
                    }

                    // These setText calls run after the mode switches above, so no set...Enabled
                    // method overwrites the loaded text afterwards.
                    receivedMessage.setText(receivedMessageString);
                    specificContacts.setText(contacts);
                    ignoredContacts.setText(ignoredContactsString);
                    // Setting the minimum first lets its watcher copy into the still-empty maximum
                    // and remember that value; the next line then puts the stored maximum in
                    // place. The multiple-reply pair follows the same order.
                    replyDelay.setText(replyDelayString);
                    replyDelayMax.setText(replyDelayMaxString);
                    multipleReplyDelay.setText(multipleReplyDelayString);
                    multipleReplyDelayMax.setText(multipleReplyDelayMaxString);

                    // The day fields are filled whether or not specific times are on, so turning
                    // the box on later shows the stored times.
                    if (specificTimes != 0) {
                        specificTimesCheckBox.setChecked(true);
                        timesLayout.setVisibility(View.VISIBLE);
                    }

                    mondayInput.setText(monday);
                    tuesdayInput.setText(tuesday);
                    wednesdayInput.setText(wednesday);
                    thursdayInput.setText(thursday);
                    fridayInput.setText(friday);
                    saturdayInput.setText(saturday);
                    sundayInput.setText(sunday);
                }
            } catch (Exception e) {
                // Any failure while loading ends here, including a missing row and a NULL text
                // column reaching a switch. The rule is reported as missing and the screen closes.
                if (cursor != null) {
                    cursor.close();
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.rule_doesnt_exist), Toast.LENGTH_SHORT).show();
                finish();
            }

            // For a new rule, showOptionCards reveals the premium card, the premium button and the
            // options panel on the first typed character or on the welcome radio. An edited rule
            // sets the card and options visible at once.
            if (!editMode) {
                receivedMessage.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        showOptionCards();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                welcomeMessageRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOptionCards();
                    }
                });
            } else {
                premiumCard.setVisibility(View.VISIBLE);
                if (premiumUnlocked) {
                    getPremiumButton.setVisibility(View.GONE);
                }
                optionsLayout.setVisibility(View.VISIBLE);
            }

            // New rules start with the contacts and reply-delay defaults saved in preferences; an
            // unset default leaves the field blank.
            if (!editMode) {
                specificContacts.setText(preferences.getString("default_specific_contacts", ""));
                ignoredContacts.setText(preferences.getString("default_ignored_contacts", ""));
                replyDelay.setText(preferences.getString("default_reply_delay", ""));
                replyDelayMax.setText(preferences.getString("default_reply_delay_max", ""));
            }

            ((Button) findViewById(R.id.reply_to_all)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    EditText edittext = (EditText) findViewById(R.id.received_message);
                    // "*" with exact match forms the reply-to-everything rule. The warning dialog
                    // explains it unless the user once ticked the skip box, which stores
                    // "all_alert".
                    edittext.setText("*");
                    exactMatchRadio.setChecked(true);

                    boolean hideDialog = preferences.getBoolean("all_alert", false);

                    if (!hideDialog) {
                        LayoutInflater inflater = getLayoutInflater();
                        LayoutInflater inflater2 = inflater.cloneInContext(dialogContext);

                        View checkBoxView = inflater2.inflate(R.layout.checkbox_alert, null);
                        TextView alertText = checkBoxView.findViewById(R.id.alertText);
                        String message = getString(R.string.all_alert_message) + "\n\nhelpdesk.example/all-button";
                        alertText.setText(message);
                        final CheckBox checkBox = checkBoxView.findViewById(R.id.skip);

                        new MaterialAlertDialogBuilder(dialogContext)
                                .setView(checkBoxView)
                                .setTitle(getString(R.string.all_alert_title))
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Only a ticked skip box writes the preference; pressing
                                        // OK without it shows the warning again next time.
                                        if (checkBox.isChecked()) {
                                            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(TaskerAddEditRule.this);
                                            SharedPreferences.Editor editor = mPrefs.edit();
                                            editor.putBoolean("all_alert", true);
                                            editor.apply();
                                        }
                                        dialog.cancel();
                                    }
                                })
                                .show();

                        // Turns the web address appended to the message into a clickable link.
                        Linkify.addLinks(alertText, Linkify.WEB_URLS);
                        alertText.setLinksClickable(true);
                    }
                }
            });

            noReplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside GPT mode the button turns the rule into a no-reply rule: "###"
                    // becomes the only reply and every extra field is removed. It switches to
                    // single mode unless Tasker mode is on, which leaves the mode alone. In GPT
                    // mode the same button fills in the example prompt, matching the import icon
                    // that setGptEnabled gives it.
                    if (!gptCheckBox.isChecked()) {
                        replyMessage.setText("###");
                        // Extra fields are removed from the end until the list is empty, keeping
                        // the layout and replyInputs in step.
                        while (replyInputs.size() > 0) {
                            replyMessageLayout.removeView((View) replyInputs.get(replyInputs.size() - 1));
                            replyInputs.remove(replyInputs.size() - 1);
                        }
                        if (!taskerCheckBox.isChecked()) {
                            singleReplyRadio.setChecked(true);
                        }
                        boolean hideDialog = preferences.getBoolean("dont_reply_alert", false);

                        if (!hideDialog) {
                            LayoutInflater inflater = getLayoutInflater();
                            LayoutInflater inflater2 = inflater.cloneInContext(dialogContext);

                            View checkBoxView = inflater2.inflate(R.layout.checkbox_alert, null);
                            TextView alertText = checkBoxView.findViewById(R.id.alertText);
                            String message = getString(R.string.dont_reply_alert_message) + " helpdesk.example/dont-reply";
                            alertText.setText(message);
                            final CheckBox checkBox = checkBoxView.findViewById(R.id.skip);

                            new MaterialAlertDialogBuilder(dialogContext)
                                    .setView(checkBoxView)
                                    .setTitle(getString(R.string.dont_reply))
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (checkBox.isChecked()) {
                                                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(TaskerAddEditRule.this);
                                                SharedPreferences.Editor editor = mPrefs.edit();
                                                editor.putBoolean("dont_reply_alert", true);
                                                editor.apply();
                                            }
                                            dialog.cancel();
                                        }
                                    })
                                    .show();

                            Linkify.addLinks(alertText, Linkify.WEB_URLS);
                            alertText.setLinksClickable(true);
                        }

                        // Logged whether or not the warning dialog was shown.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "feature_no_reply");
                        analytics.logEvent("feature_no_reply", bundle);
                    } else {
                        replyMessage.setText(getString(R.string.gpt_prompt_example));
                    }
                }
            });

            addTagsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag picker: a list dialog of replacement tags whose neutral button opens a
                    // help page. Choosing an entry inserts its tag into the reply field picked
                    // below.
                    AlertDialog dialog = new MaterialAlertDialogBuilder(dialogContext)
                            .setView(R.layout.list_view)
                            .setTitle(getResources().getString(R.string.answer_replacements))
                            .setCancelable(true)
                            .setNeutralButton(R.string.help,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ConditionChecks.openUrl(TaskerAddEditRule.this, "https://www.helpdesk.example/answer-replacements");
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();

                    // The list view exists only after show(), because showing the dialog builds
                    // its content; looking it up earlier would return null.
                    dialog.show();

                    final ListView listView = dialog.findViewById(R.id.listView);
                    ArrayList<AnswerReplacement> answerReplacementsList = PauseController.loadReplacements(TaskerAddEditRule.this);
                    String[] proj = {"name"};
                    // Rows arrive with the highest order_id first, and each is inserted at index
                    // 0, which reverses them: order ids 3, 2, 1 end up listed 1, 2, 3 above the
                    // entries from loadReplacements. Each entry's text and title are the name
                    // wrapped in percent signs.
                    Cursor cursor = database.query("answer_replacements", proj, null, null, null, null, "order_id" + " DESC");
                    AnswerReplacement contactInfo = new AnswerReplacement();
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                                String replacement = "%" + name + "%";

                                contactInfo = new AnswerReplacement();
                                contactInfo.setText(replacement);
                                contactInfo.setTitle(replacement);

                                answerReplacementsList.add(0, contactInfo);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    listView.setAdapter(new ReplacementAdapter(getApplicationContext(), 0, answerReplacementsList));
                    listView.setClickable(true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // Chooses where the tag goes. The default is the main reply field, or
                            // the first header value when webhook mode has rows; a focused extra
                            // reply field or a focused webhook value field takes priority over
                            // both.
                            EditText replyMessage = findViewById(R.id.reply_message);
                            if (webhookCheckBox.isChecked() && webhookRows.size() > 0) {
                                replyMessage = (EditText) ((View[]) webhookRows.get(0))[2];
                            }

                            View focusedView = getCurrentFocus();
                            if (focusedView instanceof EditText && focusedView.getParent() == findViewById(R.id.reply_message_layout)) {
                                replyMessage = (EditText) focusedView;
                            } else {
                                // webhook value bar
                                if (focusedView instanceof EditText && webhookCheckBox.isChecked()) {
                                    // Webhook value fields get generated ids in addWebhookRow, so
                                    // an id match marks the focused field as one of them; any
                                    // other focused field keeps the earlier choice.
                                    for (View[] views : (List<View[]>) webhookRows) {
                                        if (views[2].getId() == focusedView.getId()) {
                                            replyMessage = (EditText) focusedView;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The entry's tag string is inserted at the cursor rather than
                            // appended, and the dialog then closes.
                            String value = ((AnswerReplacement) answerReplacementsList.get(position)).getTag();
                            replyMessage.getText().insert(replyMessage.getSelectionStart(), value);
                            dialog.cancel();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag_selected");
                            analytics.logEvent("tag_selected", bundle);
                        }
                    });

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tag_chooser");
                    analytics.logEvent("tag_chooser", bundle);
                }
            });

            patternMatchingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A welcome rule needs no received text, so the field is disabled and shows
                    // the placeholder as its hint. Any earlier required-field error is dropped,
                    // since it would otherwise stay visible on a field that cannot be edited.
                    if (welcomeMessageRadio.isChecked()) {
                        receivedMessage.setEnabled(false);
                        receivedMessage.setHint(("%" + getResources().getString(R.string.welcome_message) + "%").replace(" ", "_"));
                        receivedMessage.setError(null);
                    } else {
                        receivedMessage.setEnabled(true);
                        receivedMessage.setHint(getResources().getString(R.string.received_message_hint));
                    }
                }
            });

            // Each integration checkbox calls its set...Enabled method. If another integration is
            // already on, that method unchecks the box, which calls it again with false; the guard
            // matches again, and the repeated setChecked(false) fires nothing, so the cycle stops.
            dialogflowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setDialogflowEnabled(isChecked);
                }
            });

            taskerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setTaskerEnabled(isChecked);
                }
            });

            gptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setGptEnabled(isChecked);
                }
            });

            webhookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setWebhookEnabled(isChecked);
                }
            });

            // Collects every field, validates it, packs the reply text for the active mode and
            // returns the rule. Any validation failure leaves the screen open with an error or
            // snackbar.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String recipients;
                    String patternMatching = "none";
                    String multipleReplies;

                    String receivedMessageString = receivedMessage.getText().toString().trim();
                    try {
                        // NUL characters are removed first, then everything controlCharsPattern
                        // matches.
                        Matcher matcher = controlCharsPattern.matcher(receivedMessageString.replaceAll("\0", ""));
                        receivedMessageString = matcher.replaceAll("");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    String replyMessageString = replyMessage.getText().toString().trim();
                    String contactsString = specificContacts.getText().toString().trim();
                    String ignoredContactsString = ignoredContacts.getText().toString().trim();
                    // Strips leading zeros but keeps a lone zero: "007" becomes "7", "000" becomes
                    // "0", and empty stays empty.
                    String replyDelayString = replyDelay.getText().toString().replaceFirst("^0+(?!$)", "");
                    String replyDelayMaxString = replyDelayMax.getText().toString().replaceFirst("^0+(?!$)", "");
                    String multipleReplyDelayString = multipleReplyDelay.getText().toString().replaceFirst("^0+(?!$)", "");
                    String multipleReplyDelayMaxString = multipleReplyDelayMax.getText().toString().replaceFirst("^0+(?!$)", "");
                    boolean specificTimesCheckbox = specificTimesCheckBox.isChecked();
                    String monday = mondayInput.getText().toString().trim();
                    String tuesday = tuesdayInput.getText().toString().trim();
                    String wednesday = wednesdayInput.getText().toString().trim();
                    String thursday = thursdayInput.getText().toString().trim();
                    String friday = fridayInput.getText().toString().trim();
                    String saturday = saturdayInput.getText().toString().trim();
                    String sunday = sundayInput.getText().toString().trim();
                    boolean screenOffCheckboxState = screenOffCheckBox.isChecked();
                    boolean chargingCheckboxState = chargingCheckBox.isChecked();
                    boolean silentCheckboxState = silentCheckBox.isChecked();
                    boolean doNotDisturbCheckboxState = doNotDisturbCheckBox.isChecked();
                    boolean carModeCheckboxState = carModeCheckBox.isChecked();
                    boolean prevRuleTimeoutCheckboxState = prevRuleTimeoutCheckBox.isChecked();
                    String prevRuleTimeoutString = prevRuleTimeoutSeconds.getText().toString().replaceFirst("^0+(?!$)", "").trim();
                    boolean priorityNotificationState = priorityNotificationCheckBox.isChecked();
                    boolean probabilityCheckboxState = probabilityCheckBox.isChecked();
                    String currentProbability = probabilityInput.getText().toString().trim();

                    String pauseType = "";
                    // Positions map to the same names the loader matches; any other id leaves the
                    // type empty.
                    long selectedSpinnerItem = pauseSpinner.getSelectedItemId();
                    if (selectedSpinnerItem == 0) {
                        pauseType = "seconds";
                    } else if (selectedSpinnerItem == 1) {
                        pauseType = "minutes";
                    } else if (selectedSpinnerItem == 2) {
                        pauseType = "hours";
                    } else if (selectedSpinnerItem == 3) {
                        pauseType = "days";
                    } else if (selectedSpinnerItem == 4) {
                        pauseType = "messages";
                    }
                    String pauseValueString = pauseValue.getText().toString();
                    int pauseValueInt = 0;
                    // Unparseable or overflowing text saves as 0, which the loader treats as no
                    // pause value.
                    if (pauseValueString != null && !pauseValueString.isEmpty()) {
                        try {
                            pauseValueInt = Integer.parseInt(pauseValueString);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // A blank or smaller maximum becomes the minimum: min "10" with max "5" saves
                    // max "10", and min "10" with max "" also saves "10". A blank minimum with a
                    // numeric maximum keeps the maximum.
                    if (!replyDelayMaxString.isEmpty()) {
                        if (!replyDelayString.isEmpty() && parseIntOrZero(replyDelayString) > parseIntOrZero(replyDelayMaxString)) {
                            replyDelayMaxString = replyDelayString;
                        }
                    } else {
                        replyDelayMaxString = replyDelayString;
                    }
                    // Same adjustment for the multiple-reply delays.
                    if (multipleReplyDelayMaxString.isEmpty()
                            || (!multipleReplyDelayString.isEmpty() && parseIntOrZero(multipleReplyDelayString) > parseIntOrZero(multipleReplyDelayMaxString))) {
                        multipleReplyDelayMaxString = multipleReplyDelayString;
                    }

                    // Records that the received field already took focus with its error, so the
                    // empty-reply check below does not pull focus away from it.
                    boolean adView = false;
                    if (receivedMessageString.equals("") && !welcomeMessageRadio.isChecked()) {
                        adView = true;
                        receivedMessage.setError(getResources().getString(R.string.field_required));
                        receivedMessage.requestFocus();
                    }

                    // With no recipient radio checked, the rule defaults to both.
                    if (contactsRadio.isChecked()) {
                        recipients = "c";
                    } else if (groupsRadio.isChecked()) {
                        recipients = "g";
                    } else if (bothRadio.isChecked()) {
                        recipients = "b";
                    } else {
                        recipients = "b";
                    }

                    if (patternMatchingRadio.isChecked()) {
                        patternMatching = "normal";
                    } else if (similarityMatchRadio.isChecked()) {
                        patternMatching = "similar";
                    } else if (patternMatchingExpertRadio.isChecked()) {
                        patternMatching = "expert";
                    } else if (welcomeMessageRadio.isChecked()) {
                        patternMatching = "welcome";
                        // A welcome rule stores a fixed placeholder built from the welcome_message
                        // string instead of typed text: a resource text of "Welcome message" gives
                        // "%Welcome_message%", the same hint the field shows.
                        receivedMessageString = ("%" + getResources().getString(R.string.welcome_message) + "%").replace(" ", "_");
                    }

                    if (allRepliesRadio.isChecked()) {
                        multipleReplies = "all";
                    } else if (randomReplyRadio.isChecked()) {
                        multipleReplies = "random";
                    } else {
                        multipleReplies = "single";
                    }

                    // Checked in the order Dialogflow, GPT, webhook, plain; only the first
                    // applicable branch packs the reply text.
                    if (dialogflowVersion > 0) {
                        if (dialogflowVersion == 2) {
                            multipleReplies = "dialogflow2";
                        } else if (dialogflowVersion == 1) {
                            multipleReplies = "dialogflow";
                        }

                        // Packs "token///language" and then "[beta]", the reverse of the loader,
                        // which removes "[beta]" before splitting on "///". Token "abc", language
                        // "de" and beta give "abc///de[beta]".
                        String token = dialogflowLanguage.getText().toString();
                        if (!token.isEmpty()) {
                            replyMessageString += "///" + token;
                        }

                        if (dialogflowBetaCheckBox.isChecked()) {
                            replyMessageString += "[beta]";
                        }
                    } else if (gptCheckBox.isChecked()) {
                        String gptApiKeyString = gptApiKey.getText().toString().trim();
                        String gptModelString = gptModel.getText().toString().trim();
                        String gptViolationReplyString = gptViolationReply.getText().toString().trim();
                        // The prefix reply is not trimmed, so its leading and trailing spaces are
                        // saved.
                        String gptPrefixReplyString = gptPrefixReply.getText().toString();
                        String gptMaxTokensString = gptMaxTokens.getText().toString().trim();
                        String gptTemperatureString = gptTemperature.getText().toString().trim();
                        String gptTopPString = gptTopP.getText().toString().trim();
                        String gptStopSequencesString = gptStopSequences.getText().toString().trim();
                        String gptPresencePenaltyString = gptPresencePenalty.getText().toString().trim();
                        String gptFrequencyPenaltyString = gptFrequencyPenalty.getText().toString().trim();
                        String gptErrorReplyString = gptErrorReply.getText().toString().trim();

                        // The prompt check looks only at the main reply field, since GPT mode
                        // removes the extra fields.
                        boolean error = false;
                        if (replyMessageString.isEmpty()) {
                            error = true;
                            replyMessage.setError(getString(R.string.field_required));
                        }

                        if (gptApiKeyString.isEmpty()) {
                            error = true;
                            gptApiKey.setError(getString(R.string.field_required));
                        }

                        if (gptModelString.isEmpty()) {
                            error = true;
                            gptModel.setError(getString(R.string.field_required));
                        }

                        // Empty violation or error replies store "###", the same marker the
                        // no-reply button writes.
                        if (gptViolationReplyString.isEmpty()) {
                            gptViolationReplyString = "###";
                        }

                        if (gptErrorReplyString.isEmpty()) {
                            gptErrorReplyString = "###";
                        }

                        // All three required fields are checked before returning, so every missing
                        // one shows its error at once.
                        if (error) {
                            ScrollView sv = findViewById(R.id.scrollView1);
                            sv.smoothScrollTo(0, premiumUnlocked ? premiumCard.getTop() : getPremiumButton.getTop());
                            return;
                        }

                        // Twelve "<#>"-separated fields, in the order the loader indexes them;
                        // adding or moving a setting must change both sides.
                        replyMessageString += "<#>" + gptApiKeyString + "<#>" + gptModelString + "<#>" + gptViolationReplyString + "<#>" + gptPrefixReplyString + "<#>" + gptMaxTokensString + "<#>" + gptTemperatureString + "<#>" + gptTopPString + "<#>" + gptStopSequencesString + "<#>" + gptPresencePenaltyString + "<#>" + gptFrequencyPenaltyString + "<#>" + gptErrorReplyString;
                        multipleReplies = "gpt3";
                    } else if (webhookCheckBox.isChecked()) {
                        String url = webhookUrl.getText().toString().trim();
                        String authUser = webhookAuthUser.getText().toString().trim();
                        String authPassword = webhookAuthPassword.getText().toString().trim();

                        // Empty text or anything URLUtil.isValidUrl rejects stops the save with an
                        // error on the URL field.
                        if (url.isEmpty() || !URLUtil.isValidUrl(url)) {
                            webhookUrl.setError(getResources().getString(R.string.url_not_valid));
                            webhookUrl.requestFocus();
                            ScrollView sv = findViewById(R.id.scrollView1);
                            sv.smoothScrollTo(0, premiumUnlocked ? premiumCard.getTop() : getPremiumButton.getTop());
                            return;
                        }

                        // Credentials are stored only as a pair; a user without a password saves
                        // neither.
                        if (!authUser.isEmpty() && !authPassword.isEmpty()) {
                            url = url + "<#>" + authUser + "<#>" + authPassword;
                        }

                        replyMessageString = url;

                        // Rows with an empty key are skipped, including the trailing blank row,
                        // and an empty value stores the key alone. Rows (k1, v1), (k2, "") and
                        // ("", x) give "<##>k1<#>v1<##>k2".
                        for (View[] views : (List<View[]>) webhookRows) {
                            String key = ((EditText) views[1]).getText().toString().trim();
                            String value = ((EditText) views[2]).getText().toString().trim();
                            if (!key.isEmpty()) {
                                replyMessageString += "<##>" + key;
                                if (!value.isEmpty()) {
                                    replyMessageString += "<#>" + value;
                                }
                            }
                        }

                        multipleReplies = "webhook";
                    } else {
                        // Empty extra fields are dropped. When replyMessage is empty, the first
                        // non-empty extra becomes the head: main "" with extras "A", "" and "B"
                        // gives "A<#>B".
                        for (int i = 0; i < replyInputs.size(); i++) {
                            String value = ((EditText) replyInputs.get(i)).getText().toString().trim();
                            if (!value.equals("")) {
                                if (!replyMessageString.equals("")) {
                                    replyMessageString = replyMessageString + "<#>" + value;
                                } else {
                                    replyMessageString = value;
                                }
                            }
                        }
                    }

                    // Tasker mode replaces the multiple-replies value but keeps the reply text
                    // packed by the plain branch, because its checkbox excludes the other
                    // integrations.
                    if (taskerCheckBox.isChecked()) {
                        multipleReplies = "tasker";
                    }

                    // An empty reply blocks the save. The error shows only when the reply field
                    // has focus; otherwise focus and scroll move to it, unless the received field
                    // already took focus.
                    if (replyMessageString.equals("")) {
                        if (replyMessage.hasFocus()) {
                            replyMessage.setError(getResources().getString(R.string.field_required));
                        } else {
                            if (!adView) {
                                ScrollView sv = findViewById(R.id.scrollView1);
                                replyMessage.requestFocus();
                                sv.smoothScrollTo(0, premiumUnlocked ? premiumCard.getTop() : getPremiumButton.getTop());
                            }
                            // Until the "rule_added" preference is set, the soft keyboard is
                            // hidden so the area scrolled to stays visible.
                            if (!preferences.getBoolean("rule_added", false)) {
                                try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    if (imm != null && getCurrentFocus() != null) {
                                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                    }
                                } catch (NullPointerException e) {
                                }
                            }
                        }
                    }

                    // Counts every "<#>" in the packed text, including webhook credential and
                    // key/value separators, since webhook mode checks "all".
                    int matchCount = 0;
                    Pattern pattern = Pattern.compile("<#>");
                    Matcher matcher = pattern.matcher(replyMessageString);
                    while (matcher.find()) {
                        matchCount++;
                    }

                    // In "all" mode at most 24 separators pass, which is 25 replies; 26 replies
                    // (25 separators) fall to the snackbar branch. Other modes have no cap. An
                    // empty reply or received text matches neither branch, so only the errors
                    // above appear.
                    if (!replyMessageString.equals("") && !receivedMessageString.equals("")
                            & (allRepliesRadio.isChecked() && matchCount <= 24 || !allRepliesRadio.isChecked())) {
                        // Every value travels back as a string; flags are "0" or "1".
                        String idString = Integer.toString(ruleId);

                        Intent sendBack = new Intent();
                        sendBack.putExtra("id", idString);
                        sendBack.putExtra("received_message", receivedMessageString);
                        sendBack.putExtra("reply_message", replyMessageString);
                        sendBack.putExtra("pattern_matching", patternMatching);
                        sendBack.putExtra("multiple_answers", multipleReplies);
                        sendBack.putExtra("recipients", recipients);
                        sendBack.putExtra("specific_contacts", contactsString);
                        sendBack.putExtra("ignored_contacts", ignoredContactsString);

                        String specificTimesString = "0";
                        if (specificTimesCheckbox) {
                            specificTimesString = "1";
                        }
                        sendBack.putExtra("time", specificTimesString);
                        sendBack.putExtra("mo", monday);
                        sendBack.putExtra("tu", tuesday);
                        sendBack.putExtra("we", wednesday);
                        sendBack.putExtra("th", thursday);
                        sendBack.putExtra("fr", friday);
                        sendBack.putExtra("sa", saturday);
                        sendBack.putExtra("su", sunday);
                        sendBack.putExtra("reply_delay", replyDelayString);
                        sendBack.putExtra("reply_delay_max", replyDelayMaxString);
                        sendBack.putExtra("multiple_reply_delay", multipleReplyDelayString);
                        sendBack.putExtra("multiple_reply_delay_max", multipleReplyDelayMaxString);
                        sendBack.putExtra("pause_type", pauseType);
                        sendBack.putExtra("pause_value", String.valueOf(pauseValueInt));

                        String stateString = "0";
                        if (screenOffCheckboxState) {
                            stateString = "1";
                        }
                        sendBack.putExtra("req_screen_off", stateString);
                        stateString = "0";
                        if (chargingCheckboxState) {
                            stateString = "1";
                        }
                        sendBack.putExtra("req_charging", stateString);
                        stateString = "0";
                        if (silentCheckboxState) {
                            stateString = "1";
                        }
                        sendBack.putExtra("req_silent", stateString);
                        stateString = "0";
                        if (doNotDisturbCheckboxState) {
                            stateString = "1";
                        }
                        sendBack.putExtra("req_do_not_disturb", stateString);
                        stateString = "0";
                        if (carModeCheckboxState) {
                            stateString = "1";
                        }
                        sendBack.putExtra("req_car_mode", stateString);
                        // An unchecked box, a blank field and "0" all save "0", which the loader
                        // reads as no timeout.
                        if (!prevRuleTimeoutCheckboxState || prevRuleTimeoutString.isEmpty() || prevRuleTimeoutString.equals("0")) {
                            prevRuleTimeoutString = "0";
                        }
                        sendBack.putExtra("prev_rule_timeout", prevRuleTimeoutString);
                        stateString = "0";
                        if (priorityNotificationState) {
                            stateString = "1";
                        }
                        sendBack.putExtra("priority_notification", stateString);
                        // Typed digits become the fraction: "25" saves "0.25" and "5" saves "0.5".
                        // An unchecked box saves an empty string.
                        if (probabilityCheckboxState) {
                            stateString = "0." + currentProbability;
                        } else {
                            stateString = "";
                        }
                        sendBack.putExtra("probability", stateString);
                        // The caller receives RESULT_OK with these extras, then the screen closes.
                        setResult(RESULT_OK, sendBack);
                        finish();
                    } else if (!replyMessageString.equals("") && !receivedMessageString.equals("")
                            & (allRepliesRadio.isChecked() && matchCount > 24)) {
                        // Shown on the floating button when the "all" cap is exceeded; the form
                        // stays as it was.
                        Snackbar.make((FloatingActionButton) findViewById(R.id.fab), getResources().getString(R.string.too_many), Snackbar.LENGTH_SHORT)
                                .setBackgroundTint(ContextCompat.getColor(TaskerAddEditRule.this, R.color.colorPrimary))
                                .show();
                    }
                }
            });
        }
    }

    /**
     * A blank row is the slot where the user types the next header.
     */
    private void addEmptyWebhookRow() {
        addWebhookRow(null, null);
    }

    /**
     * Builds one key/value header row under headerLayout and records it in webhookRows; a null key
     * or value leaves that field empty.
     */
    private void addWebhookRow(String key, String value) {
        EditText valueBar = new EditText(this);
        valueBar.setHint(getResources().getString(R.string.value));
        valueBar.setEms(6);
        valueBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        valueBar.setSingleLine(true);
        valueBar.setMaxLines(1);
        valueBar.setGravity(Gravity.CENTER);
        // The generated id lets the key field pass focus here and lets the tag picker recognise
        // this field as a webhook value.
        valueBar.setId(View.generateViewId());
        valueBar.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if (value != null) {
            valueBar.setText(value);
        }

        EditText keyBar = new EditText(this);
        keyBar.setHint(getResources().getString(R.string.key));
        keyBar.setEms(6);
        keyBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyBar.setSingleLine(true);
        keyBar.setMaxLines(1);
        keyBar.setGravity(Gravity.CENTER);
        // Moving down or forward from the key goes straight to its value field.
        keyBar.setNextFocusDownId(valueBar.getId());
        keyBar.setNextFocusForwardId(valueBar.getId());

        if (key != null) {
            keyBar.setText(key);
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setWeightSum(2);

        // Shared params with weight 1 each in a weight sum of 2 give the key and value half the
        // row width each.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        keyBar.setLayoutParams(rowParams);
        valueBar.setLayoutParams(rowParams);
        row.setLayoutParams(rowParams);

        row.addView(keyBar, rowParams);
        row.addView(valueBar, rowParams);
        headerLayout.addView(row, rowParams);
        // Stored in the order the save loop and the tag picker index: row, key, value.
        webhookRows.add(new View[]{row, keyBar, valueBar});

        // The first character typed into the key appends a fresh blank row and removes this
        // watcher, so each row creates at most one successor, and typing into the last blank row
        // always adds the next one. Keys set above come before the watcher and do not trigger it.
        keyBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 1) {
                    keyBar.removeTextChangedListener(this);
                    addEmptyWebhookRow();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Turns Dialogflow mode on or off unless another integration is active, in which case the box
     * is unchecked instead.
     */
    private void setDialogflowEnabled(boolean b) {
        if (webhookCheckBox.isChecked() || gptCheckBox.isChecked() || taskerCheckBox.isChecked()) {
            dialogflowCheckBox.setChecked(false);
        } else {
            optionLocked = b;
            // Dialogflow mode checks "all" and disables single, random and the add/remove buttons,
            // so only the token field and its language are edited.
            singleReplyRadio.setEnabled(!b);
            randomReplyRadio.setEnabled(!b);
            removeReplyButton.setEnabled(!b);
            addReplyButton.setEnabled(!b);

            if (b) {
                webhookCheckBox.setVisibility(View.GONE);
                webhookInfoIcon.setVisibility(View.GONE);
                taskerCheckBox.setVisibility(View.GONE);
                taskerInfoIcon.setVisibility(View.GONE);
                gptCheckBox.setVisibility(View.GONE);
                gptInfoIcon.setVisibility(View.GONE);
                noReplyButton.setVisibility(View.GONE);
                addTagsButton.setVisibility(View.GONE);
                // On enabling, the current reply goes into savedDialogflowToken and the field
                // shows savedReplyMessage, which is empty the first time. Disabling does the
                // reverse, so both texts survive a toggle.
                savedDialogflowToken = replyMessage.getText().toString();
                allRepliesRadio.setChecked(true);
                replyMessage.setHint("Client access token (Dialogflow)");
                replyMessageLabel.setText("Dialogflow ES");
                replyMessage.setText(savedReplyMessage);
                replyMessage.requestFocus();
                dialogflowLanguageLayout.setVisibility(View.VISIBLE);
                dialogflowBetaCheckBox.setVisibility(View.VISIBLE);
            } else {
                webhookCheckBox.setVisibility(View.VISIBLE);
                webhookInfoIcon.setVisibility(View.VISIBLE);
                taskerCheckBox.setVisibility(View.VISIBLE);
                taskerInfoIcon.setVisibility(View.VISIBLE);
                gptCheckBox.setVisibility(View.VISIBLE);
                gptInfoIcon.setVisibility(View.VISIBLE);
                noReplyButton.setVisibility(View.VISIBLE);
                addTagsButton.setVisibility(View.VISIBLE);
                savedReplyMessage = replyMessage.getText().toString();
                replyMessage.setHint(getResources().getString(R.string.reply_message_hint));
                replyMessageLabel.setText(getResources().getString(R.string.reply_message));
                replyMessage.setText(savedDialogflowToken);
                dialogflowLanguageLayout.setVisibility(View.GONE);
                dialogflowBetaCheckBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns GPT mode on or off unless another integration is active, in which case the box is
     * unchecked instead.
     */
    private void setGptEnabled(boolean enable) {
        if (dialogflowCheckBox.isChecked() || webhookCheckBox.isChecked() || taskerCheckBox.isChecked()) {
            gptCheckBox.setChecked(false);
        } else {
            optionLocked = enable;

            // GPT mode leaves only single mode available and disables the add/remove buttons,
            // since the prompt is one field.
            allRepliesRadio.setEnabled(!enable);
            randomReplyRadio.setEnabled(!enable);
            removeReplyButton.setEnabled(!enable);
            addReplyButton.setEnabled(!enable);

            // In GPT mode the no-reply button becomes the load-example-prompt button handled in
            // its click listener.
            if (enable) {
                noReplyButton.setImageResource(R.drawable.ic_import);
                noReplyButton.setContentDescription("Default ChatGPT prompt");
            } else {
                noReplyButton.setImageResource(R.drawable.ic_message_off_outline);
                noReplyButton.setContentDescription(getString(R.string.dont_reply));
            }

            if (enable) {
                // The policy dialog shows only for new rules; loading a stored GPT rule turns the
                // mode on without it.
                if (!editMode) {
                    new MaterialAlertDialogBuilder(dialogContext)
                            .setTitle("OpenAI ChatGPT")
                            .setView(R.layout.gpt_policy_dialog)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }

                dialogflowCheckBox.setVisibility(View.GONE);
                dialogflowInfoIcon.setVisibility(View.GONE);
                taskerCheckBox.setVisibility(View.GONE);
                taskerInfoIcon.setVisibility(View.GONE);
                webhookCheckBox.setVisibility(View.GONE);
                webhookInfoIcon.setVisibility(View.GONE);
                // Extra reply fields are discarded because the prompt lives only in the main
                // field.
                while (replyInputs.size() > 0) {
                    replyMessageLayout.removeView((View) replyInputs.get(replyInputs.size() - 1));
                    replyInputs.remove(replyInputs.size() - 1);
                }
                singleReplyRadio.setChecked(true);
                gptSettingsLayout.setVisibility(View.VISIBLE);
                replyMessageLabel.setText("ChatGPT prompt");

                // Defaults fill only empty fields, so loaded or typed settings are kept; the API
                // key falls back to the "last_gpt_key" preference.
                if (gptApiKey.getText().toString().trim().isEmpty()) {
                    gptApiKey.setText(preferences.getString("last_gpt_key", ""));
                }
                if (gptModel.getText().toString().trim().isEmpty()) {
                    gptModel.setText("gpt-3.5-turbo");
                }
                if (gptViolationReply.getText().toString().trim().isEmpty()) {
                    gptViolationReply.setText(getString(R.string.policy_violation_reply_example));
                }
                if (gptMaxTokens.getText().toString().trim().isEmpty()) {
                    gptMaxTokens.setText("600");
                }
                if (gptTemperature.getText().toString().trim().isEmpty()) {
                    gptTemperature.setText("0.9");
                }
                if (gptTopP.getText().toString().trim().isEmpty()) {
                    gptTopP.setText("1");
                }
                // Runs before the prompt default below, so the stop sequences get their default
                // only when the prompt was also empty; a prompt the user already typed leaves them
                // blank.
                if (gptStopSequences.getText().toString().trim().isEmpty() && replyMessage.getText().toString().trim().isEmpty()) {
                    gptStopSequences.setText("1:://2:://3::");
                }
                if (gptPresencePenalty.getText().toString().trim().isEmpty()) {
                    gptPresencePenalty.setText("0.6");
                }
                if (gptFrequencyPenalty.getText().toString().trim().isEmpty()) {
                    gptFrequencyPenalty.setText("0");
                }
                if (gptErrorReply.getText().toString().trim().isEmpty()) {
                    gptErrorReply.setText(getString(R.string.gpt_error_message));
                }
                if (replyMessage.getText().toString().trim().isEmpty()) {
                    replyMessage.setText(getString(R.string.gpt_prompt_example));
                }
            } else {
                // Turning GPT off brings back the other integration boxes and hides the settings
                // panel, but keeps the values typed into it.
                dialogflowCheckBox.setVisibility(View.VISIBLE);
                dialogflowInfoIcon.setVisibility(View.VISIBLE);
                taskerCheckBox.setVisibility(View.VISIBLE);
                taskerInfoIcon.setVisibility(View.VISIBLE);
                webhookCheckBox.setVisibility(View.VISIBLE);
                webhookInfoIcon.setVisibility(View.VISIBLE);
                gptSettingsLayout.setVisibility(View.GONE);
                replyMessageLabel.setText(getString(R.string.reply_message));
            }
        }
    }

    /**
     * Shows or hides the delay-between-replies label and input together.
     */
    private void setMultipleReplyDelayVisible(boolean visible) {
        if (visible) {
            multipleReplyDelayLabel.setVisibility(View.VISIBLE);
            multipleReplyDelayLayout.setVisibility(View.VISIBLE);
        } else {
            multipleReplyDelayLabel.setVisibility(View.GONE);
            multipleReplyDelayLayout.setVisibility(View.GONE);
        }
    }

    private void onPremiumUnavailable() {
    }

    /**
     * Refreshes only when the manager exists and reports state 0; other states are left alone.
     */
    public void refreshPurchaseManager() {
        if (purchaseManager != null && purchaseManager.getState() == 0) {
            purchaseManager.refresh();
        }
    }

    /**
     * Called from onDestroy before the activity is torn down.
     */
    public void releasePurchaseManager() {
        if (purchaseManager != null) {
            purchaseManager.release();
        }
    }

    /**
     * Like the other info dialogs with a message, it appends a web address, shows the dialog, and
     * then looks up the message view, which exists only after show, to make the address clickable.
     */
    private void showContactsInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.contacts))
                .setMessage(getResources().getString(R.string.contact_info)
                        + "\n\nhelpdesk.example/contacts")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    private void showReplyDelayInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.reply_delay))
                .setMessage(getResources().getString(R.string.reply_delay_info)
                        + "\n\nhelpdesk.example/delay")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    /**
     * The positive button opens the Dialogflow ES documentation in whatever app handles
     * ACTION_VIEW.
     */
    private void showDialogflowInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle("Dialogflow ES")
                .setMessage(getResources().getString(R.string.dialogflow_dialog))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Dialogflow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent launch = new Intent("android.intent.action.VIEW", Uri.parse("https://cloud.google.com/dialogflow/es/docs"));
                        startActivity(launch);
                    }
                })
                .show();
    }

    private void showExactMatchInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.exact_match))
                .setMessage(getResources().getString(R.string.exact_match_dialog))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    /**
     * The positive button opens the OpenAI API documentation through ACTION_VIEW, and any address
     * inside the message text is linkified.
     */
    private void showGptInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext).setTitle("OpenAI ChatGPT")
                .setMessage(getResources().getString(R.string.gpt_info))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("OpenAI API", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent launch = new Intent("android.intent.action.VIEW", Uri.parse("https://platform.openai.com/docs/introduction/overview"));
                        startActivity(launch);
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    /**
     * The pattern, expert and webhook dialogs use custom layouts and skip the link handling.
     */
    private void showPatternMatchingInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle(getResources().getString(R.string.pattern_matching))
                .setView(R.layout.pattern_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void showPatternMatchingExpertInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle(getResources().getString(R.string.pattern_matching_expert))
                .setView(R.layout.pattern_expert_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void showPauseRuleForInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.pause_rule_for))
                .setMessage(getResources().getString(R.string.pause_rule_for_info)
                        + "\n\nhelpdesk.example/pause-rule-for")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    private void showSimilarityMatchInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.similarity_match))
                .setMessage(getResources().getString(R.string.similarity_match_dialog)
                        + "\n\nhelpdesk.example/similarity-match")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    /**
     * Opens the in-app Tasker activity by explicit class.
     */
    private void openTaskerApp() {
        Intent settingsIntent = new Intent(getApplicationContext(), Tasker.class);
        startActivity(settingsIntent);
    }

    private void showWebhookInfo() {
        new MaterialAlertDialogBuilder(dialogContext).setTitle(getResources().getString(R.string.webhook))
                .setView(R.layout.webhook_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void showWelcomeMessageInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.welcome_message))
                .setMessage(getResources().getString(R.string.welcome_message_dialog)
                        + "\n\nhelpdesk.example/welcome-message")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    private void showPrevRuleTimeoutInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.prev_rule_timeout_checkbox))
                .setMessage(getResources().getString(R.string.prev_rule_timeout_info)
                        + "\n\nhelpdesk.example/rule-timeout")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    private void showPriorityNotificationInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.priority_notifications))
                .setMessage(getResources().getString(R.string.priority_notification_info)
                        + "\n\nhelpdesk.example/priority-notifications")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    private void showProbabilityInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.probability))
                .setMessage(getResources().getString(R.string.probability_info)
                        + "\n\nhelpdesk.example/probability")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    /**
     * Reveals the premium card, the premium button and the options panel with a slide-up
     * animation, each at most once; the button appears only while premium is still locked. Later
     * calls from the received-message watcher change nothing.
     */
    private void showOptionCards() {
        if (!cardShown) {
            premiumCard.setVisibility(View.VISIBLE);
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.slide_up);
            premiumCard.startAnimation(bottomUp);
            cardShown = true;
        }

        if (!premiumUnlocked) {
            if (!premiumButtonShown) {
                getPremiumButton.setVisibility(View.VISIBLE);
                Animation bottomUp = AnimationUtils.loadAnimation(this,
                        R.anim.slide_up);
                getPremiumButton.startAnimation(bottomUp);
                premiumButtonShown = true;
            }
        }

        if (!optionsShown) {
            optionsLayout.setVisibility(View.VISIBLE);
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.slide_up);
            optionsLayout.startAnimation(bottomUp);
            optionsShown = true;
        }
    }

    private void showSpecificTimesInfo() {
        TextView textView = (TextView) new MaterialAlertDialogBuilder(dialogContext)
                .setTitle(getResources().getString(R.string.specific_times))
                .setMessage(getResources().getString(R.string.specific_times_info)
                        + "\n\nhelpdesk.example/specific-times")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);
    }

    /**
     * Turns Tasker mode on or off unless another integration is active, in which case the box is
     * unchecked instead.
     */
    private void setTaskerEnabled(boolean b) {
        if (dialogflowCheckBox.isChecked() || webhookCheckBox.isChecked() || gptCheckBox.isChecked()) {
            taskerCheckBox.setChecked(false);
        } else {
            optionLocked = b;
            // Tasker mode disables single and random but leaves add and remove usable, since its
            // rules may carry several replies.
            singleReplyRadio.setEnabled(!b);
            randomReplyRadio.setEnabled(!b);
            if (b) {
                if (!editMode) {
                    // For a new rule with no pause value, shows an info dialog and sets 25 in
                    // spinner position 0, seconds; edited rules keep their stored pause.
                    if (pauseValue.getText().toString().trim().isEmpty()) {
                        new MaterialAlertDialogBuilder(dialogContext).setTitle(R.string.tasker_reply)
                                .setMessage(R.string.tasker_pause_value_info)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                        pauseValue.setText("25");
                        pauseSpinner.setSelection(0);
                    }
                }

                dialogflowCheckBox.setVisibility(View.GONE);
                dialogflowInfoIcon.setVisibility(View.GONE);
                webhookCheckBox.setVisibility(View.GONE);
                gptInfoIcon.setVisibility(View.GONE);
                gptCheckBox.setVisibility(View.GONE);
                webhookInfoIcon.setVisibility(View.GONE);
                allRepliesRadio.setChecked(true);
                // An empty reply becomes "Timeout" so the rule passes the save's empty-reply
                // check.
                if (replyMessage.getText().toString().trim().isEmpty()) {
                    replyMessage.setText("Timeout");
                }
            } else {
                dialogflowCheckBox.setVisibility(View.VISIBLE);
                dialogflowInfoIcon.setVisibility(View.VISIBLE);
                webhookCheckBox.setVisibility(View.VISIBLE);
                gptInfoIcon.setVisibility(View.VISIBLE);
                gptCheckBox.setVisibility(View.VISIBLE);
                webhookInfoIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs once the purchase is confirmed: enables and relabels the premium-gated controls and
     * hides the premium button.
     */
    private void enableAllOptions() {
        replyDelay.setEnabled(true);
        replyDelay.setHint(getResources().getString(R.string.min));
        replyDelayMax.setEnabled(true);
        replyDelayMax.setHint(getResources().getString(R.string.max));
        patternMatchingRadio.setEnabled(true);
        patternMatchingExpertRadio.setEnabled(true);
        welcomeMessageRadio.setEnabled(true);
        patternMatchingRadio.setText(getResources().getString(R.string.pattern_matching));
        patternMatchingExpertRadio.setText(getResources().getString(R.string.pattern_matching_expert));
        welcomeMessageRadio.setText(getResources().getString(R.string.welcome_message));
        // With no integration active, every reply-mode control returns. Otherwise only those the
        // active mode allows come back: "all" for webhook, Dialogflow and Tasker, plus add/remove
        // for Tasker, and single for GPT.
        if (!optionLocked) {
            singleReplyRadio.setEnabled(true);
            allRepliesRadio.setEnabled(true);
            randomReplyRadio.setEnabled(true);
            addReplyButton.setEnabled(true);
            removeReplyButton.setEnabled(true);
        } else {
            if (webhookCheckBox.isChecked()) {
                allRepliesRadio.setEnabled(true);
            }
            if (gptCheckBox.isChecked()) {
                singleReplyRadio.setEnabled(true);
            }
            if (dialogflowCheckBox.isChecked()) {
                allRepliesRadio.setEnabled(true);
            }
            if (taskerCheckBox.isChecked()) {
                allRepliesRadio.setEnabled(true);
                addReplyButton.setEnabled(true);
                removeReplyButton.setEnabled(true);
            }
        }
        multipleRepliesLabel.setText(getResources().getString(R.string.multiple_replies));
        specificTimesCheckBox.setEnabled(true);
        specificTimesCheckBox.setText(getResources().getString(R.string.specific_times_checkbox));
        prevRuleTimeoutCheckBox.setEnabled(true);
        prevRuleTimeoutCheckBox.setText(getResources().getString(R.string.prev_rule_timeout_checkbox));
        probabilityCheckBox.setEnabled(true);
        probabilityCheckBox.setText(getResources().getString(R.string.probability_checkbox));
        screenOffCheckBox.setEnabled(true);
        screenOffCheckBox.setText(getResources().getString(R.string.screen_off_checkbox));
        chargingCheckBox.setEnabled(true);
        chargingCheckBox.setText(getResources().getString(R.string.charging_checkbox));
        silentCheckBox.setEnabled(true);
        silentCheckBox.setText(getResources().getString(R.string.silent_checkbox));
        doNotDisturbCheckBox.setEnabled(true);
        doNotDisturbCheckBox.setText(getResources().getString(R.string.do_not_disturb_checkbox));
        carModeCheckBox.setEnabled(true);
        carModeCheckBox.setText(getResources().getString(R.string.car_mode_checkbox));
        getPremiumButton.setVisibility(View.GONE);
        // The Dialogflow box is relabelled here but not enabled.
        dialogflowCheckBox.setText(getResources().getString(R.string.dialogflow));
        taskerCheckBox.setEnabled(true);
        taskerCheckBox.setText(getResources().getString(R.string.tasker_reply));
        gptCheckBox.setEnabled(true);
        gptCheckBox.setText(getResources().getString(R.string.gpt));
        webhookCheckBox.setEnabled(true);
        webhookCheckBox.setText(getResources().getString(R.string.webhook));
        premiumUnlocked = true;
    }

    /**
     * Turns webhook mode on or off unless another integration is active, in which case the box is
     * unchecked instead.
     */
    private void setWebhookEnabled(boolean b) {
        if (dialogflowCheckBox.isChecked() || gptCheckBox.isChecked() || taskerCheckBox.isChecked()) {
            webhookCheckBox.setChecked(false);
        } else {
            optionLocked = b;

            View divider = findViewById(R.id.view8);
            LinearLayout layoutWrapper = findViewById(R.id.reply_message_wrapper);

            singleReplyRadio.setEnabled(!b);
            randomReplyRadio.setEnabled(!b);
            removeReplyButton.setEnabled(!b);
            addReplyButton.setEnabled(!b);

            if (b) {
                // Guarantees at least one row to type a header into; a loaded rule already has its
                // rows.
                if (webhookRows.isEmpty()) {
                    addEmptyWebhookRow();
                }

                dialogflowCheckBox.setVisibility(View.GONE);
                dialogflowInfoIcon.setVisibility(View.GONE);
                taskerCheckBox.setVisibility(View.GONE);
                taskerInfoIcon.setVisibility(View.GONE);
                gptCheckBox.setVisibility(View.GONE);
                gptInfoIcon.setVisibility(View.GONE);
                noReplyButton.setVisibility(View.GONE);
                allRepliesRadio.setChecked(true);
                // The reply text area and its divider are hidden, because in webhook mode the save
                // builds the reply text from the URL and header rows.
                layoutWrapper.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                webhookSettingsLayout.setVisibility(View.VISIBLE);
            } else {
                dialogflowCheckBox.setVisibility(View.VISIBLE);
                dialogflowInfoIcon.setVisibility(View.VISIBLE);
                taskerCheckBox.setVisibility(View.VISIBLE);
                taskerInfoIcon.setVisibility(View.VISIBLE);
                gptCheckBox.setVisibility(View.VISIBLE);
                gptInfoIcon.setVisibility(View.VISIBLE);
                noReplyButton.setVisibility(View.VISIBLE);
                layoutWrapper.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                webhookSettingsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the billing client on every call; no flag is cached on this screen.
     */
    public boolean isPremium() {
        return billingClient.isPurchased();
    }

    @Override
    public void onPurchaseResult(int resultCode) {
        onPremiumUnavailable();
    }

    @Override
    public void onPurchaseCancelled() {
    }

    /**
     * A confirmed purchase unlocks the gated controls.
     */
    @Override
    public void onPremiumStatusChanged() {
        if (isPremium()) {
            enableAllOptions();
        } else {
            onPremiumUnavailable();
        }
    }

    /**
     * Returns 0 for any text Integer.parseInt rejects: "12" gives 12, while "", "abc", "1.5", null
     * and "99999999999" (beyond int range) all give 0. The delay watchers and the save compare
     * delays through it.
     */
    int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Inflates no menu items; the bar shows only the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        releasePurchaseManager();
        super.onDestroy();
    }

    /**
     * The up arrow finishes without setResult, so the caller receives RESULT_CANCELED and no rule.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears focus before pausing, so no field keeps focus while the screen is in the background.
     */
    @Override
    public void onPause() {
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the purchase state each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshPurchaseManager();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
