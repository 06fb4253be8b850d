/*
 * Builds and checks Bundle extras for the Tasker integration. Both builders store the app's
 * version code as an int and a main string under the same two keys. createFullBundle also stores
 * each rule parameter as a string under its own key. isValidBundle checks only those two common
 * keys, so bundles from either builder pass.
 */
package app.tasker;

import android.content.Context;
import android.os.Bundle;

import appinfo.VersionInfo;

public abstract class TaskerBundles
{
   /**
    * Builds the smallest bundle that isValidBundle accepts: the version code and the main string.
    */
   public static Bundle   createBasicBundle (final Context context, final String string)
   {
      final Bundle bundle = new Bundle ();

      // The int type matters, because isValidBundle rejects a version code stored as any other
      // type.
      bundle.putInt ("syvovex.autoresponderforig.tasker.extra.INT_VERSION_CODE", VersionInfo.getVersionCode (context));

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING", string);

      return bundle;

   }

   /**
    * Stores each argument under a separate key, with no parsing or checking; a null argument is
    * stored as a null entry, and callers must pass the values in this exact order.
    */
   public static Bundle   createFullBundle (final Context context, final String string, final String string_rule_id, final String string_received_message, final String string_send_message, final String string_specific_contacts, final String string_ignored_contacts, final String string_recipients, final String string_multiple_answers, final String string_time, final String string_mo, final String string_tu, final String string_we, final String string_th, final String string_fr, final String string_sa, final String string_su, final String string_reply_delay, final String string_reply_delay_max, final String string_multiple_reply_delay, final String string_multiple_reply_delay_max, final String string_pattern_matching, final String string_pause_type, final String string_pause_value, final String string_req_screen_off, final String string_req_charging, final String string_req_silent, final String string_req_do_not_disturb, final String string_req_car_mode, final String string_prev_rule_timeout, final String string_priority_notification, final String string_probability, final String string_random_message_id, final String string_direct_reply, final String string_go_to_rule_id)
   {
      final Bundle bundle = new Bundle ();

      // The first two entries match createBasicBundle, which is what lets this bundle pass
      // isValidBundle.
      bundle.putInt ("syvovex.autoresponderforig.tasker.extra.INT_VERSION_CODE", VersionInfo.getVersionCode (context));

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING", string);

      // The remaining keys are only written here; isValidBundle does not require them, so a bundle
      // missing any of them still passes.
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_RULE_ID", string_rule_id);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_RECEIVED_MESSAGE", string_received_message);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_SEND_MESSAGE", string_send_message);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_SPECIFIC_CONTACTS", string_specific_contacts);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_IGNORED_CONTACTS",string_ignored_contacts);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_RECIPIENTS", string_recipients);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_ANSWERS", string_multiple_answers);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_TIME", string_time);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_MO", string_mo);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_TU", string_tu);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_WE", string_we);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_TH", string_th);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_FR", string_fr);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_SA", string_sa);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_SU", string_su);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_REPLY_DELAY", string_reply_delay);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_REPLY_DELAY_MAX", string_reply_delay_max);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_REPLY_DELAY", string_multiple_reply_delay);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX", string_multiple_reply_delay_max);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_PATTERN_MATCHING", string_pattern_matching);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_PAUSE_TYPE", string_pause_type);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_PAUSE_VALUE", string_pause_value);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_REQ_SCREEN_OFF", string_req_screen_off);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_REQ_CHARGING", string_req_charging);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_REQ_SILENT", string_req_silent);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_REQ_DO_NOT_DISTURB", string_req_do_not_disturb);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_REQ_CAR_MODE", string_req_car_mode);

      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_PREV_RULE_TIMEOUT", string_prev_rule_timeout);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_PRIORITY_NOTIFICATION", string_priority_notification);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_PROBABILITY", string_probability);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_RANDOM_MESSAGE_ID", string_random_message_id);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_DIRECT_REPLY", string_direct_reply);
      bundle.putString ("syvovex.autoresponderforig.tasker.extra.STRING_GO_TO_RULE_ID", string_go_to_rule_id);

      return bundle;

   }

   /**
    * Returns true only for a non-null bundle holding both common keys with an int version code; a
    * null bundle returns false at once.
    */
   public static boolean   isValidBundle (final Bundle bundle)
   {
      if (bundle == null)
         return false;

      // A key mapped to null still counts as present, so a null main string passes this check.
      if (!bundle.containsKey ("syvovex.autoresponderforig.tasker.extra.STRING"))
         return false;
      if (!bundle.containsKey ("syvovex.autoresponderforig.tasker.extra.INT_VERSION_CODE"))
         return false;

      // The version code must be stored as an int; differing defaults reveal a missing or mistyped value.
      if ((bundle.getInt ("syvovex.autoresponderforig.tasker.extra.INT_VERSION_CODE", 0) != bundle.getInt ("syvovex.autoresponderforig.tasker.extra.INT_VERSION_CODE", 1)))
         return false;

      // Example: an int 57 makes both reads return 57 and the bundle passes, while the string "57"
      // makes the reads return 0 and 1 and the bundle is rejected.
      return true;
   }
}
