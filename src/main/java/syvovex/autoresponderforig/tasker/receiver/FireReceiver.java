/*
 * Applies an action from a plug-in host broadcast to the app's rule table, its pause state or a
 * pending reply. onReceive checks the action name and scrubs the intent and its bundle. It then
 * switches on the bundle's action string: rule actions write the "rules" table through the shared
 * DatabaseHelper, pause actions go through PauseController followed by a UI-update broadcast, and
 * "reply" forwards text to an in-app listener keyed by a message id. For any non-null action
 * string it then logs an analytics event. For ordered broadcasts it also reports success plus the
 * affected rule id as the host variable %rule_id_action, and then signals finish.
 */
package syvovex.autoresponderforig.tasker.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.regex.Pattern;

import jb.DatabaseHelper;

import app.tasker.LocaleBundleScrubber;

import app.tasker.TaskerBundles;

import mb.ReceiverUtils;

import qb.PauseController;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class FireReceiver extends BroadcastReceiver
{
	/**
	 * Reassigned by each database action rather than opened once and kept.
	 */
	DatabaseHelper dbHelper;
	SQLiteDatabase database;
	/**
	 * Drops every character outside 0-9, so "1,500 ms" becomes "1500" and "-5" becomes "5"; a
	 * value with no digits becomes the empty string.
	 */
	private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("[^0-9]");
	private FirebaseAnalytics analytics;
	/**
	 * Stays -1 unless the add_rule branch ran on this receiver instance; the result variable uses
	 * it to choose between the inserted row id and the bundle's rule id.
	 */
	long lastInsertedRuleId = -1L;

	/**
	 * All work, including database writes and the finish signal, happens inside this one call.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		/*
		 * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
		 */
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			// Any other action returns without setting a result code or signalling finish.
			return;
		}

        // Set before the switch so the event at the end can be logged whatever the action string
        // is.
        analytics = FirebaseAnalytics.getInstance(context);

		// Scrubbing runs before any extra is read from the intent or its bundle.
		LocaleBundleScrubber.scrub(intent);

		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		LocaleBundleScrubber.scrubBundle(bundle);

		// An invalid bundle ends the call with no database change, no result code and no finish
		// signal.
		if (TaskerBundles.isValidBundle(bundle)) {
			boolean shouldUpdateUi = false;
            boolean pause = false;
			// A null action string skips everything below, including analytics; an unknown string
			// falls through the switch and is still logged and reported as RESULT_OK.
			String actionString = bundle.getString("syvovex.autoresponderforig.tasker.extra.STRING");
			if (actionString != null) {
				switch (actionString) {
					case "enable_rule":
						// Each database action fetches the writable database from the shared
						// helper again.
						dbHelper = DatabaseHelper.getInstance(context);
						database = dbHelper.getWritableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("disabled", false);

						String where = "_id = ?";
						String ruleToEnable = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID"
						);
						String[] whereArgs = {
								ruleToEnable
						};

						// An id with no matching row updates nothing and raises no error.
						database.update("rules", cv, where, whereArgs);

						break;
					case "disable_rule":
						dbHelper = DatabaseHelper.getInstance(context);
						database = dbHelper.getWritableDatabase();
						cv = new ContentValues();
						cv.put("disabled", true);

						where = "_id = ?";
						String ruleToDisable = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID"
						);
						whereArgs = new String[]{
								ruleToDisable
						};

						// Same as enable_rule but writes true into the disabled column.
						database.update("rules", cv, where, whereArgs);
						break;
					case "delete_rule":
						dbHelper = DatabaseHelper.getInstance(context);
						database = dbHelper.getWritableDatabase();
						where = "_id = ?";
						String ruleToDelete = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID"
						);
						whereArgs = new String[]{
								ruleToDelete
						};

						// The delete is wrapped so endTransaction always runs; it commits only
						// because setTransactionSuccessful is reached first.
						database.beginTransaction();
						try {
							database.delete("rules", where, whereArgs);
							database.setTransactionSuccessful();
						} finally {
							database.endTransaction();
						}
						break;
					case "add_rule":
						dbHelper = DatabaseHelper.getInstance(context);
						database = dbHelper.getWritableDatabase();
						cv = new ContentValues();
						String receivedMessage = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RECEIVED_MESSAGE"
						);
						String replyMessage = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SEND_MESSAGE"
						);
						// Missing messages are stored as the literal "error" rather than left
						// null, so received_message and reply_message always get a string.
						if (receivedMessage == null) {
							receivedMessage = "error";
						}
						if (replyMessage == null) {
							replyMessage = "error";
						}
						String patternMatching = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PATTERN_MATCHING"
						);
						if (patternMatching == null) {
							patternMatching = "none";
						}
						// reply_delay stays null when absent, unlike the other delay fields, which
						// default to the empty string.
						String replyDelay = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REPLY_DELAY"
						);
						if (replyDelay != null) {
							// Example: "3 sec" becomes "3"; a value with no digits at all becomes
							// "".
							replyDelay = NON_DIGIT_PATTERN.matcher(replyDelay).replaceAll("");
						}
						String replyDelayMax = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REPLY_DELAY_MAX"
						);
						if (replyDelayMax == null) {
							replyDelayMax = "";
						} else {
							replyDelayMax = NON_DIGIT_PATTERN.matcher(replyDelayMax).replaceAll("");
						}
						String multipleReplyDelay = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_REPLY_DELAY"
						);
						if (multipleReplyDelay == null) {
							multipleReplyDelay = "";
						} else {
							multipleReplyDelay = NON_DIGIT_PATTERN.matcher(multipleReplyDelay).replaceAll("");
						}
						String multipleReplyDelayMax = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX"
						);
						if (multipleReplyDelayMax == null) {
							multipleReplyDelayMax = "";
						} else {
							multipleReplyDelayMax = NON_DIGIT_PATTERN.matcher(multipleReplyDelayMax).replaceAll("");
						}
						String pauseValue = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PAUSE_VALUE"
						);
						// Pause value, requirement flags, previous-rule timeout and priority
						// default to "0", which the checks further down turn into NULL columns.
						if (pauseValue == null) {
							pauseValue = "0";
						} else {
							pauseValue = NON_DIGIT_PATTERN.matcher(pauseValue).replaceAll("");
						}
						String reqScreenOff = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_SCREEN_OFF"
						);
						if (reqScreenOff == null) {
							reqScreenOff = "0";
						} else {
							reqScreenOff = NON_DIGIT_PATTERN.matcher(reqScreenOff).replaceAll("");
						}
						String reqCharging = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_CHARGING"
						);
						if (reqCharging == null) {
							reqCharging = "0";
						} else {
							reqCharging = NON_DIGIT_PATTERN.matcher(reqCharging).replaceAll("");
						}
						String reqSilent = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_SILENT"
						);
						if (reqSilent == null) {
							reqSilent = "0";
						} else {
							reqSilent = NON_DIGIT_PATTERN.matcher(reqSilent).replaceAll("");
						}
						String reqDoNotDisturb = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_DO_NOT_DISTURB"
						);
						if (reqDoNotDisturb == null) {
							reqDoNotDisturb = "0";
						} else {
							reqDoNotDisturb = NON_DIGIT_PATTERN.matcher(reqDoNotDisturb).replaceAll("");
						}
						String reqCarMode = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_CAR_MODE"
						);
						if (reqCarMode == null) {
							reqCarMode = "0";
						} else {
							reqCarMode = NON_DIGIT_PATTERN.matcher(reqCarMode).replaceAll("");
						}
						String prevRuleTimeout = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PREV_RULE_TIMEOUT"
						);
						if (prevRuleTimeout == null) {
							prevRuleTimeout = "0";
						} else {
							prevRuleTimeout = NON_DIGIT_PATTERN.matcher(prevRuleTimeout).replaceAll("");
						}
						String priorityAlert = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PRIORITY_NOTIFICATION"
						);
						if (priorityAlert == null) {
							priorityAlert = "0";
						} else {
							priorityAlert = NON_DIGIT_PATTERN.matcher(priorityAlert).replaceAll("");
						}

						String probabilityStr = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PROBABILITY"
						);

						// Probability must parse to a value strictly between 0 and 1 after every
						// character other than digits and dots is stripped: "0.25%" stores 0.25,
						// "1" or "0" store NULL, and "abc" becomes "", whose parse throws and also
						// stores NULL.
						if (probabilityStr != null && !probabilityStr.isEmpty()) {
							try {
								double prob = Double.parseDouble(probabilityStr.replaceAll("[^0-9.]", ""));
								if (prob > 0 && prob < 1) {
									cv.put("probability", prob);
								} else {
									cv.putNull("probability");
								}
							} catch (NumberFormatException e) {
								cv.putNull("probability");
							}
						} else {
							cv.putNull("probability");
						}

						// Literal backslash-n sequences become real newlines and the text is
						// trimmed; it is lowercased only when pattern matching is "none" or
						// "normal". Example: " Hi\\nYou " with "normal" stores "hi\nyou".
						if (
								(!patternMatching.equals("none"))
										&& (!patternMatching.equals("normal"))) {
							cv.put("received_message", receivedMessage.replace("\\n", "\n").trim());
						} else {
							cv.put("received_message", receivedMessage.replace("\\n", "\n").trim()
									.toLowerCase());
						}
						cv.put("reply_message", replyMessage.trim());
						// Contact, schedule and day extras are copied as they are, so an absent
						// extra writes NULL.
						cv.put("recipients", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RECIPIENTS"
						));
						cv.put("contacts", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SPECIFIC_CONTACTS"
						));
						cv.put("ignored_contacts", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_IGNORED_CONTACTS"
						));
						cv.put("reply_delay", replyDelay);
						cv.put("reply_delay_max", replyDelayMax);
						cv.put("multiple_reply_delay", multipleReplyDelay);
						cv.put("multiple_reply_delay_max", multipleReplyDelayMax);
						cv.put("pattern_matching", patternMatching);
						cv.put("multiple_replies", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_ANSWERS"
						));
						cv.put("specific_times", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_TIME"
						));
						cv.put("monday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MO"
						));
						cv.put("tuesday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_TU"
						));
						cv.put("wednesday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_WE"
						));
						cv.put("thursday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_TH"
						));
						cv.put("friday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_FR"
						));
						cv.put("saturday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SA"
						));
						cv.put("sunday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SU"
						));
						// Each requirement is stored only when its digit-only value differs from
						// "0"; a value with no digits, such as "on", becomes "" and is stored as
						// the empty string rather than NULL.
						if (!reqScreenOff.equals("0")) {
							cv.put("req_screen_off", reqScreenOff);
						} else {
							cv.putNull("req_screen_off");
						}
						if (!reqCharging.equals("0")) {
							cv.put("req_charging", reqCharging);
						} else {
							cv.putNull("req_charging");
						}
						if (!reqSilent.equals("0")) {
							cv.put("req_silent", reqSilent);
						} else {
							cv.putNull("req_silent");
						}
						if (!reqDoNotDisturb.equals("0")) {
							cv.put("req_do_not_disturb", reqDoNotDisturb);
						} else {
							cv.putNull("req_do_not_disturb");
						}
						if (!reqCarMode.equals("0")) {
							cv.put("req_car_mode", reqCarMode);
						} else {
							cv.putNull("req_car_mode");
						}
						if (!prevRuleTimeout.equals("0")) {
							cv.put("prev_rule_timeout", prevRuleTimeout);
						} else {
							cv.putNull("prev_rule_timeout");
						}
						// Any value other than "0", for example "2", is stored as 1.
						if (!priorityAlert.equals("0")) {
							cv.put("priority_alert", 1);
						} else {
							cv.putNull("priority_alert");
						}
						cv.put("pause_type", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PAUSE_TYPE"
						));
						cv.put("pause_value", pauseValue);
						// New rules always start enabled.
						cv.put("disabled", false);

						// Place the new rule after the highest existing order id
						String[] maxColumns = {"MAX(order_id2+0) AS max_order_id"};
						// Adding 0 makes SQLite compare order_id2 numerically, so a stored "10"
						// ranks above "9". Example: a highest order of 4 gives the new rule 5.0.
						Cursor maxCursor = database.query("rules", maxColumns, null, null, null, null, "order_id2");
						maxCursor.moveToFirst();
						Double maxOrderId = maxCursor.getDouble(maxCursor.getColumnIndexOrThrow("max_order_id"));
						maxCursor.close();
						Log.d("max_order_id", maxOrderId.toString());
						cv.put("order_id2", maxOrderId + 1.0);

						// On an exception the transaction ends without being marked successful, so
						// the insert is rolled back, a toast is shown and the exception is
						// rethrown; the endTransaction after the catch runs only on the success
						// path.
						database.beginTransaction();
						try {
							// SQLiteDatabase.insert returns -1 when the row cannot be written,
							// which leaves the result variable using the bundle's rule id.
							lastInsertedRuleId = database.insert("rules", null, cv);
							Log.d("Rule added with ID:", Long.toString(lastInsertedRuleId));

							database.setTransactionSuccessful();
						} catch (Exception e) {
							database.endTransaction();
							Toast.makeText(context,
									"Database error! Not enough disk space? Try again to add rule with Tasker please.",
									Toast.LENGTH_LONG).show();
							throw e;
						}
						database.endTransaction();
						break;
					case "edit_rule":
						dbHelper = DatabaseHelper.getInstance(context);
						database = dbHelper.getWritableDatabase();
						// Builds the same column set as add_rule but leaves disabled and order_id2
						// untouched, so the edited rule keeps its enabled state and its position.
						cv = new ContentValues();
						receivedMessage = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RECEIVED_MESSAGE"
						);
						replyMessage = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SEND_MESSAGE"
						);
						if (receivedMessage == null) {
							receivedMessage = "error";
						}
						if (replyMessage == null) {
							replyMessage = "error";
						}
						patternMatching = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PATTERN_MATCHING"
						);
						if (patternMatching == null) {
							patternMatching = "none";
						}
						replyDelay = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REPLY_DELAY"
						);
						if (replyDelay != null) {
							replyDelay = NON_DIGIT_PATTERN.matcher(replyDelay).replaceAll("");
						}
						replyDelayMax = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REPLY_DELAY_MAX"
						);
						if (replyDelayMax == null) {
							replyDelayMax = "";
						} else {
							replyDelayMax = NON_DIGIT_PATTERN.matcher(replyDelayMax).replaceAll("");
						}
						multipleReplyDelay = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_REPLY_DELAY"
						);
						if (multipleReplyDelay == null) {
							multipleReplyDelay = "";
						} else {
							multipleReplyDelay = NON_DIGIT_PATTERN.matcher(multipleReplyDelay).replaceAll("");
						}
						multipleReplyDelayMax = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX"
						);
						if (multipleReplyDelayMax == null) {
							multipleReplyDelayMax = "";
						} else {
							multipleReplyDelayMax = NON_DIGIT_PATTERN.matcher(multipleReplyDelayMax).replaceAll("");
						}
						pauseValue = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PAUSE_VALUE"
						);
						if (pauseValue == null) {
							pauseValue = "0";
						} else {
							pauseValue = NON_DIGIT_PATTERN.matcher(pauseValue).replaceAll("");
						}
						reqScreenOff = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_SCREEN_OFF"
						);
						if (reqScreenOff == null) {
							reqScreenOff = "0";
						} else {
							reqScreenOff = NON_DIGIT_PATTERN.matcher(reqScreenOff).replaceAll("");
						}
						reqCharging = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_CHARGING"
						);
						if (reqCharging == null) {
							reqCharging = "0";
						} else {
							reqCharging = NON_DIGIT_PATTERN.matcher(reqCharging).replaceAll("");
						}
						reqSilent = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_SILENT"
						);
						if (reqSilent == null) {
							reqSilent = "0";
						} else {
							reqSilent = NON_DIGIT_PATTERN.matcher(reqSilent).replaceAll("");
						}

						reqDoNotDisturb = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_DO_NOT_DISTURB"
						);
						if (reqDoNotDisturb == null) {
							reqDoNotDisturb = "0";
						} else {
							reqDoNotDisturb = NON_DIGIT_PATTERN.matcher(reqDoNotDisturb).replaceAll("");
						}
						reqCarMode = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_REQ_CAR_MODE"
						);
						if (reqCarMode == null) {
							reqCarMode = "0";
						} else {
							reqCarMode = NON_DIGIT_PATTERN.matcher(reqCarMode).replaceAll("");
						}
						prevRuleTimeout = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PREV_RULE_TIMEOUT"
						);
						if (prevRuleTimeout == null) {
							prevRuleTimeout = "0";
						} else {
							prevRuleTimeout = NON_DIGIT_PATTERN.matcher(prevRuleTimeout).replaceAll("");
						}
						priorityAlert = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PRIORITY_NOTIFICATION"
						);
						if (priorityAlert == null) {
							priorityAlert = "0";
						} else {
							priorityAlert = NON_DIGIT_PATTERN.matcher(priorityAlert).replaceAll("");
						}
						probabilityStr = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PROBABILITY"
						);

						if (probabilityStr != null && !probabilityStr.isEmpty()) {
							try {
								// Same probability rule as add_rule: only values strictly between
								// 0 and 1 are kept.
								double prob = Double.parseDouble(probabilityStr.replaceAll("[^0-9.]", ""));
								if (prob > 0 && prob < 1) {
									cv.put("probability", prob);
								} else {
									cv.putNull("probability");
								}
							} catch (NumberFormatException e) {
								cv.putNull("probability");
							}
						} else {
							cv.putNull("probability");
						}

						if (
								(!patternMatching.equals("none"))
										&& (!patternMatching.equals("normal"))) {
							cv.put("received_message", receivedMessage.replace("\\n", "\n").trim());
						} else {
							cv.put("received_message", receivedMessage.replace("\\n", "\n").trim()
									.toLowerCase());
						}
						cv.put("reply_message", replyMessage.trim());
						cv.put("recipients", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RECIPIENTS"
						));
						cv.put("contacts", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SPECIFIC_CONTACTS"
						));
						cv.put("ignored_contacts", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_IGNORED_CONTACTS"
						));
						cv.put("reply_delay", replyDelay);
						cv.put("reply_delay_max", replyDelayMax);
						cv.put("multiple_reply_delay", multipleReplyDelay);
						cv.put("multiple_reply_delay_max", multipleReplyDelayMax);
						cv.put("pattern_matching", patternMatching);
						cv.put("multiple_replies", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_ANSWERS"
						));
						cv.put("specific_times", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_TIME"
						));
						cv.put("monday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_MO"
						));
						cv.put("tuesday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_TU"
						));
						cv.put("wednesday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_WE"
						));
						cv.put("thursday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_TH"
						));
						cv.put("friday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_FR"
						));
						cv.put("saturday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SA"
						));
						cv.put("sunday", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_SU"
						));
						if (!reqScreenOff.equals("0")) {
							cv.put("req_screen_off", reqScreenOff);
						} else {
							cv.putNull("req_screen_off");
						}
						if (!reqCharging.equals("0")) {
							cv.put("req_charging", reqCharging);
						} else {
							cv.putNull("req_charging");
						}
						if (!reqSilent.equals("0")) {
							cv.put("req_silent", reqSilent);
						} else {
							cv.putNull("req_silent");
						}
						if (!reqDoNotDisturb.equals("0")) {
							cv.put("req_do_not_disturb", reqDoNotDisturb);
						} else {
							cv.putNull("req_do_not_disturb");
						}
						if (!reqCarMode.equals("0")) {
							cv.put("req_car_mode", reqCarMode);
						} else {
							cv.putNull("req_car_mode");
						}
						if (!prevRuleTimeout.equals("0")) {
							cv.put("prev_rule_timeout", prevRuleTimeout);
						} else {
							cv.putNull("prev_rule_timeout");
						}
						if (!priorityAlert.equals("0")) {
							cv.put("priority_alert", 1);
						} else {
							cv.putNull("priority_alert");
						}
						cv.put("pause_type", bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_PAUSE_TYPE"
						));
						cv.put("pause_value", pauseValue);

						// Same commit-or-rollback pattern as add_rule: the row is matched by the
						// bundle's rule id, and a failure rolls back, shows a toast and rethrows.
						database.beginTransaction();
						try {
							where = "_id = ?";
							String ruleToUpdate = bundle.getString(
									"syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID"
							);

							whereArgs = new String[]{
									ruleToUpdate
							};

							database.update("rules", cv, where, whereArgs);
							Log.d("Rule updated with ID:", ruleToUpdate);

							database.setTransactionSuccessful();
						} catch (Exception e) {
							database.endTransaction();
							Toast.makeText(context,
									"Database error! Not enough disk space? Try again to update rule with Tasker please.",
									Toast.LENGTH_LONG).show();
							throw e;
						}
						database.endTransaction();
						break;
					// pause, unpause and toggle are the only actions that trigger the UI-update
					// broadcast below.
					case "pause":
						PauseController.pause(context);
						pause = true;
						shouldUpdateUi = true;
						break;
					case "unpause":
						PauseController.unpause(context);
						pause = false;
						shouldUpdateUi = true;
						break;
					case "toggle":
						// The file named "paused" in the app's files directory is read as the
						// current state: if it exists, toggle unpauses, otherwise it pauses.
						File filePath = context.getFileStreamPath("paused");
						if (filePath.exists()) {
							PauseController.unpause(context);
							pause = false;
						} else {
							PauseController.pause(context);
							pause = true;
						}
						shouldUpdateUi = true;
						break;
					case "toggle_rule":
						dbHelper = DatabaseHelper.getInstance(context);
						database = dbHelper.getWritableDatabase();
						final String[] columns = {"_id", "disabled"};
						boolean disabled;
						String bId = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID"
						);
						String[] arg = {bId};
						// A rule id with no matching row ends the action without writing anything.
						Cursor cursor = database.query("rules", columns, "_id = ?", arg, null, null, "order_id2");
						if (!cursor.moveToFirst()) {
							cursor.close();
							break;
						}
						// The new value is the inverse of the stored one: a stored 0 (enabled)
						// yields true, and any other stored value yields false.
						disabled = (cursor.getInt(cursor.getColumnIndexOrThrow
								("disabled")) == 0);
						cursor.close();
						cv = new ContentValues();
						cv.put("disabled", disabled);

						where = "_id = ?";
						String ruleToToggle = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID"
						);
						whereArgs = new String[]{
								ruleToToggle
						};

						database.update("rules", cv, where, whereArgs);
						break;
					// Forwards a reply text and an optional target rule id to a listener inside
					// this app.
					case "reply":
						String reply = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_DIRECT_REPLY"
						);
						String rule = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_GO_TO_RULE_ID"
						);
						String randomMessageId = bundle.getString(
								"syvovex.autoresponderforig.tasker.extra.STRING_RANDOM_MESSAGE_ID"
						);
						if (randomMessageId == null) {
							randomMessageId = "NOT_SET";
						}
						if (reply == null) {
							reply = "";
						}
						if (rule == null) {
							rule = "";
						}
						// The action name ends with the message id, so only a receiver registered
						// for that id's action gets it; with no id it ends in "NOT_SET". Example:
						// id "42" gives "<package>.TASKER_REPLY.42".
						Intent taskerIntent = new Intent(context.getPackageName() + ".TASKER_REPLY." + randomMessageId);
						taskerIntent.putExtra("reply", reply);
						taskerIntent.putExtra("go_to_rule_id", rule);
						// setPackage limits delivery to this app's own receivers.
						taskerIntent.setPackage(context.getPackageName());
						context.sendBroadcast(taskerIntent);
						break;
				}
				// The extra carries the new paused state; unpause, and toggle when it unpauses,
				// send false.
				if (shouldUpdateUi) {
					final Intent updateUiIntent = new Intent("syvovex.autoresponderforig.updateui");
					updateUiIntent.setPackage(context.getPackageName());
					updateUiIntent.putExtra("paused", pause);
					context.sendBroadcast(updateUiIntent);
				}

				// Logged for every non-null action string, recognised or not.
				Bundle firebaseBundle = new Bundle();
				firebaseBundle.putString("content_type", "tasker_action_triggered");
				analytics.logEvent("tasker_action_triggered", firebaseBundle);

                // Created outside the ordered-broadcast check so signalFinish always gets a
                // bundle, which stays empty when no variable is added.
                Bundle vars = new Bundle();
				if (isOrderedBroadcast()) {

					// The result code is OK whether or not the chosen action changed anything.
					setResultCode(Activity.RESULT_OK);

					/*
					 * Return the affected rule id as a variable when the host supports it.
					 */
					if (ReceiverUtils.ResultExtrasUtils.hostSupportsVariables(intent.getExtras())) {

                        // Every action other than a completed add falls back to the rule id from
                        // the bundle, which is null when the bundle carries no rule id, as with
                        // pause or reply.
                        if (lastInsertedRuleId == -1) {
                            final String rule_id = bundle.getString(
                                    "syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID");
                            vars.putString("%rule_id_action", rule_id);
                        } else {
                            vars.putString("%rule_id_action", Long.toString(lastInsertedRuleId));
                        }
                        // getResultExtras(true) creates the result extras bundle if there is none,
                        // so the variable always has somewhere to go.
                        ReceiverUtils.addVariables(getResultExtras(true), vars);


					}

				}
                // Called for every non-null action string, ordered broadcast or not.
                ReceiverUtils.ResultExtrasUtils.signalFinish(context, intent, Activity.RESULT_OK, vars);
			}
		}
	}
}
