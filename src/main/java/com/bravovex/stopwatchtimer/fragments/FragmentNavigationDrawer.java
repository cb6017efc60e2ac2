/*
 * Settings panel shown in the navigation drawer: it binds two switches and three clickable rows to
 * the shared Settings store, reading current values to preselect each control and writing the
 * user's choice back. The alarm-sound row hands off to the system ringtone picker and receives the
 * pick in onActivityResult, while the duration and color rows open single-choice dialogs built
 * from parallel resource arrays of labels and values. The screen-awake switch also sets or clears
 * the keep-screen-on flag on the host window at once, and a color choice is reported to an
 * optional OnEventListener. Settings is obtained in onActivityCreated, so every handler relies on
 * that having run before the user can click.
 */
package com.bravovex.stopwatchtimer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.bravovex.stopwatchtimer.R;
import com.bravovex.stopwatchtimer.utils.Settings;

public class FragmentNavigationDrawer extends Fragment {

   @SuppressWarnings("unused")
   private static final String CLASSNAME = FragmentNavigationDrawer.class.getName();

   /**
    * Request code passed to startActivityForResult and matched again in onActivityResult to
    * recognise the ringtone picker's reply.
    */
   private static final int REQ_PICK_ALARM_RINGTONE = 0;

   private CompoundButton mSwitchScreenAwake;
   private CompoundButton mSwitchVibration;

   /**
    * Optional callback, may stay null; it is checked before use and is only told about background
    * color changes.
    */
   private OnEventListener mEventListener;

   /**
    * Assigned in onActivityCreated, not in onCreateView, so it is null until the host activity
    * exists.
    */
   private Settings mSettings;

   /**
    * Fragments need a public no-argument constructor so the framework can recreate them after a
    * configuration change.
    */
   public FragmentNavigationDrawer() {
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

      mSwitchScreenAwake = (CompoundButton) rootView.findViewById(R.id.switch_screen_awake);
      mSwitchVibration = (CompoundButton) rootView.findViewById(R.id.switch_vibration);

      rootView.findViewById(R.id.text_alarm_duration).setOnClickListener(mButtonAlarmDurationOnClickListener);
      rootView.findViewById(R.id.text_alarm_sound).setOnClickListener(mButtonAlarmSoundOnClickListener);
      rootView.findViewById(R.id.text_background_color).setOnClickListener(mButtonBackgroundColorOnClickListener);

      return rootView;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The switches are set to their stored values before their listeners are attached, so
      // restoring the UI state does not write the same values back or toggle the window flag.
      mSettings = Settings.getInstance(getActivity());

      mSwitchVibration.setChecked(mSettings.isAlarmVibration());
      mSwitchScreenAwake.setChecked(mSettings.isScreenAwake());

      mSwitchVibration.setOnCheckedChangeListener(mSwitchesOnCheckedChangeListener);
      mSwitchScreenAwake.setOnCheckedChangeListener(mSwitchesOnCheckedChangeListener);

   }

   ///////////////////////////////////////////////////////////////////////////
   // ................................ Methods ............................ //
   ///////////////////////////////////////////////////////////////////////////

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case REQ_PICK_ALARM_RINGTONE:
         switch (resultCode) {
         case Activity.RESULT_OK:
            // A null picked URI means the user chose the picker's "silent" entry; it is stored as
            // the sentinel URI "silent", which the sound click handler recognises by its encoded
            // path.
            Uri alarmSound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (alarmSound == null) {
               mSettings.setAlarmSound(Uri.parse("silent"));
            } else {
               mSettings.setAlarmSound(alarmSound);
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Returns this so creation and listener setup can be chained.
    */
   public FragmentNavigationDrawer setEventListener(OnEventListener eventListener) {
      mEventListener = eventListener;
      return this;
   }

   public OnEventListener getEventListener() {
      return mEventListener;
   }

   ///////////////////////////////////////////////////////////////////////////
   // ................................ Private ............................ //
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Buttons' click listener
    */
   private final View.OnClickListener mButtonAlarmSoundOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

         Uri currentSound = mSettings.getAlarmSound();

         // Nothing stored yet falls back to the system's default alarm sound, so the picker opens
         // with that preselected.
         if (currentSound == null) {
            currentSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
         }

         Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
         i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
         i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
         i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
         // The "silent" sentinel stored by onActivityResult is translated back to a null existing
         // URI, which the picker shows as the silent choice.
         if (currentSound.getEncodedPath().equals("silent")) {
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
         } else {
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentSound);
         }
         startActivityForResult(i, REQ_PICK_ALARM_RINGTONE);
      }
   };

   private final View.OnClickListener mButtonAlarmDurationOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

         long currentDuration = mSettings.getAlarmDuration();

         // Values are in seconds while Settings stores milliseconds; the array must stay
         // index-aligned with R.array.alarm_durations, which supplies the labels.
         final int[] durations = getResources().getIntArray(R.array.alarm_durations_in_seconds);

         // Finds the preselected row by converting each entry to milliseconds, e.g. 30 becomes
         // 30000 and matches a stored 30000; if nothing matches, the first row stays selected.
         int currentIndex = 0;
         for (int i = 0; i < durations.length; ++i) {
            if ((durations[i] * 1000L) == currentDuration) {
               currentIndex = i;
               break;
            }
         }

         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setIcon(R.drawable.ic_launcher);
         builder.setTitle(R.string.text_choose_alarm_duration);
         @SuppressWarnings("PMD.LooseCoupling")
         final ArrayAdapter<String> adapterItems = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice, getResources()
            .getStringArray(
               R.array.alarm_durations));

         builder.setNegativeButton(android.R.string.cancel, null);
         // Picking a row saves it and closes the dialog immediately, without an OK button; Cancel
         // leaves the setting unchanged.
         builder.setSingleChoiceItems(adapterItems, currentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

               mSettings.setAlarmDuration(durations[which] * 1000L);
               // The toast echoes the chosen label from the adapter, not the numeric value.
               Toast.makeText(getActivity(), getString(R.string.ptext_you_chose_s, adapterItems.getItem(which)), Toast.LENGTH_LONG).show();
               dialog.dismiss();
            }
         });
         builder.show();

      }
   };

   private final View.OnClickListener mButtonBackgroundColorOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

         int currentColor = mSettings.getBackgroundColor();

         // Color codes are index-aligned with R.array.background_colors, so the label at position
         // which maps to colorsCodes[which].
         final int[] colorsCodes = getResources().getIntArray(R.array.background_colors_codes);

         // An unknown stored color leaves the first entry preselected.
         int currentIndex = 0;
         for (int i = 0; i < colorsCodes.length; ++i) {
            if (colorsCodes[i] == currentColor) {
               currentIndex = i;
               break;
            }
         }

         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setIcon(R.drawable.ic_launcher);
         builder.setTitle(R.string.text_choose_bg_color);
         @SuppressWarnings("PMD.LooseCoupling")
         final ArrayAdapter<String> adapterItems = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice, getResources()
            .getStringArray(
               R.array.background_colors));

         builder.setNegativeButton(android.R.string.cancel, null);
         builder.setSingleChoiceItems(adapterItems, currentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

               mSettings.setBackgroundColor(colorsCodes[which]);
               dialog.dismiss();

               // Only color changes notify the listener, so the host can react to the new
               // background; a null listener is skipped.
               if (getEventListener() != null) {
                  getEventListener().onCommandClicked();
               }
            }
         });
         builder.show();

      }
   };

   /**
    * Switches' checked-change listener: stores the changed settings
    */
   private final OnCheckedChangeListener mSwitchesOnCheckedChangeListener = new OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

         // One listener serves both switches and tells them apart by view id.
         switch (buttonView.getId()) {
         case R.id.switch_vibration:
            mSettings.setAlarmVibration(isChecked);
            break;
         case R.id.switch_screen_awake:

            mSettings.setScreenAwake(isChecked);

            // Applied to the host window right away, so the change takes effect without waiting
            // for the activity to read the setting again.
            if (isChecked) {
               getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
               getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            break;
         default:
            break;
         }

      }
   };

   public static interface OnEventListener {
      void onCommandClicked();
   }
}
