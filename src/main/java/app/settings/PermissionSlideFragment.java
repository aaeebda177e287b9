/*
 * Shows one page of a permission onboarding slider and runs the permission step tied to that
 * page's title. newInstance stores the page position, which onCreate reads along with font size
 * and preferences; onViewCreated fills the page from the static arrays and wires the button and
 * image to onPageAction. When a page other than the first becomes visible, setUserVisibleHint
 * replays the action id read at creation, then stores this page's action id on the application
 * object, which onDestroy resets to 0. Permission results come back through EasyPermissions to the
 * granted and denied callbacks, which log them by request code.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import download.bible.R;
import download.bible.StraitHands;
import download.bible.pabjxpity.Analytics;
import download.bible.pabjxpity.AppHelper;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.List;

public class PermissionSlideFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
   /**
    * Parallel arrays indexed by sliderPosition; all must keep the same length. Title ids also
    * serve as action keys in onPageAction, dispatchPendingAction and setUserVisibleHint.
    */
   private static final int[] backgroundRes = {R.drawable.atujb_utterm, R.drawable.atujb_utterm, R.drawable.atujb_utterm, R.drawable.atujb_utterm, R.drawable.atujb_utterm, R.drawable.atujb_utterm, R.drawable.atujb_utterm};
   private static final int[] descRes = {R.string.zbridlPigeons, R.string.odancingFounda, R.string.wcloseIncorru, R.string.nrootMaidse, R.string.ddesiredYkin, R.string.ddesiredYkin, R.string.gwithoCarcas};
   private static final int[] imageRes = {R.drawable.thems_hypocri, R.drawable.ourse_gather, R.drawable.karkaa_establ, R.drawable.damas_acquai, R.drawable.yourse_provend, R.drawable.prepa_thereof, R.drawable.waste_preser};
   private static final int[] titleRes = {R.string.yphwybAftr, R.string.xsabbaRemaini, R.string.tsamuelMiddl, R.string.xassyriFailed, R.string.hcarmelCarryin, R.string.ujehoahHdjws, R.string.ethinksPorch};
   private final Analytics analytics = Analytics.INSTANCE;
   private Context context;
   /**
    * Action id taken from the application in onCreate and replayed by setUserVisibleHint; 0
    * matches no branch in dispatchPendingAction, so nothing runs.
    */
   private int currentAction = 0;
   /**
    * Digits placed after "1." to build the font scale in onResume.
    */
   private int fontSize;
   /**
    * Stays null when getContext returned null in onCreate, which is why each write checks it.
    */
   private SharedPreferences prefs;
   private final AppHelper permissionManager = AppHelper.INSTANCE;
   private Runnable pendingRunnable;
   /**
    * Index into the static arrays, from the slider-position argument; any value outside 0 to 6
    * makes onViewCreated throw.
    */
   private int sliderPosition;
   private final PermissionSlideFragment.SlideHandler handler = new PermissionSlideFragment.SlideHandler(this);

   /**
    * Runs the step for an action id stored by an earlier page, matching onPageAction by id instead
    * of position but without the location request or the overlay Granted event; ids with no
    * branch, 0 included, do nothing.
    */
   private void dispatchPendingAction(int actionId) {
      if (actionId == R.string.tsamuelMiddl) {
         this.requestPhoneStatePermission();
      } else if (actionId == R.string.xassyriFailed) {
         this.permissionManager.requestOverlayPermission(this.context, this);
      } else {
         if (actionId == R.string.hcarmelCarryin) {
            Intent[] intents;
            int count = (intents = this.permissionManager.autostartIntents).length;

            for(int index = 0; index < count; ++index) {
               Intent intent = intents[index];
               // Only an intent that resolves to an activity is started, so the first resolvable
               // entry of autostartIntents wins and the break skips the rest.
               if (this.context.getPackageManager().resolveActivity(intent, 65536) != null) {
                  this.startActivity(intent);
                  // Both preference flags are written right after the screen is started, whatever
                  // the user then does there.
                  if (this.prefs != null) {
                     this.prefs.edit().putInt("chinesePermission", 1).apply();
                  }

                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                  editor.putBoolean("pref_perm_autostart", true).apply();
                  break;
               }
            }
         } else if (actionId == R.string.ujehoahHdjws) {
            // Opens a permission editor by explicit component, passing this app's package name so
            // the editor shows this app's entry.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", this.context.getPackageName());
            this.startActivity(intent);
            if (this.prefs != null) {
               this.prefs.edit().putInt("xiaomiPermission", 1).apply();
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            editor.putBoolean("pref_perm_startinbg", true).apply();
         }
      }

   }

   /**
    * Position and quantity go into the arguments Bundle, which survives fragment re-creation, and
    * onCreate reads the position back under the same key.
    */
   public static PermissionSlideFragment newInstance(int position, int quantity) {
      PermissionSlideFragment frag = new PermissionSlideFragment();
      Bundle args = new Bundle();
      args.putInt("slider-position", position);
      args.putInt("slider-quantity", quantity);
      frag.setArguments(args);
      return frag;
   }

   /**
    * Asks only when the permission is missing; request code 35 is what the granted and denied
    * callbacks match on to log State results.
    */
   private void requestPhoneStatePermission() {
      if (!EasyPermissions.hasPermissions(this.context, "android.permission.READ_PHONE_STATE")) {
         EasyPermissions.requestPermissions(this.permissionManager.buildPermissionRequest(this.context, this, 35, "android.permission.READ_PHONE_STATE"));
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.dwelled_written, container, false);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Drops any runnable still queued on handler before the fragment goes away.
      if (this.pendingRunnable != null) {
         this.handler.removeCallbacks(this.pendingRunnable);
      }

      // Resets both the local and the application-wide pending action, so a page created
      // afterwards reads 0 and replays nothing.
      this.currentAction = 0;
      ((StraitHands)this.requireActivity().getApplication()).setPendingAction(0);
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      // Page 0 never replays or stores an action. Example: a page titled xassyriFailed first runs
      // the replayed action, then stores xassyriFailed for a page created later.
      if (isVisibleToUser && this.sliderPosition > 0) {
         this.dispatchPendingAction(this.currentAction);
         // The nested tests store the page's own title id for xsabbaRemaini, tsamuelMiddl,
         // xassyriFailed and hcarmelCarryin; ujehoahHdjws is stored in the innermost branch, and
         // any other title returns without storing.
         int actionId = R.string.xsabbaRemaini;
         if (titleRes[this.sliderPosition] != R.string.xsabbaRemaini) {
            actionId = R.string.tsamuelMiddl;
            if (titleRes[this.sliderPosition] != R.string.tsamuelMiddl) {
               actionId = R.string.xassyriFailed;
               if (titleRes[this.sliderPosition] != R.string.xassyriFailed) {
                  actionId = R.string.hcarmelCarryin;
                  if (titleRes[this.sliderPosition] != R.string.hcarmelCarryin) {
                     if (titleRes[this.sliderPosition] == R.string.ujehoahHdjws) {
                        ((StraitHands)this.requireActivity().getApplication()).setPendingAction(R.string.ujehoahHdjws);
                     }

                     return;
                  }
               }
            }
         }

         ((StraitHands)this.requireActivity().getApplication()).setPendingAction(actionId);
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      // Queued work is cancelled on pause too, so nothing fires while the page is off screen.
      if (this.pendingRunnable != null) {
         this.handler.removeCallbacks(this.pendingRunnable);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      if (this.context != null) {
         // Float.parseFloat accepts the trailing f, so fontSize 15 yields the string 1.15f and a
         // scale of 1.15.
         String val = "1." + this.fontSize + "f";
         this.permissionManager.applyFontScale(this.requireActivity(), this.getResources().getConfiguration(), Float.parseFloat(val));
      }

   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Every array is indexed by the same sliderPosition, so background, title, description and
      // image always come from one row.
      view.setBackground(ContextCompat.getDrawable(this.context, backgroundRes[this.sliderPosition]));
      TextView titleTxt = view.findViewById(R.id.vshoulProfe);
      TextView descTxt = view.findViewById(R.id.description);
      ImageView imageView = view.findViewById(R.id.vfaileJourney);
      titleTxt.setText(titleRes[this.sliderPosition]);
      descTxt.setText(descRes[this.sliderPosition]);
      imageView.setImageResource(imageRes[this.sliderPosition]);
      TextView button = view.findViewById(R.id.htherebyMbku);
      if (button != null) {
         // Visibility 8 is View.GONE: the page titled yphwybAftr has no button and works through
         // its image only, while the ethinksPorch page relabels the button, which the click
         // handler checks.
         if (titleRes[this.sliderPosition] == R.string.yphwybAftr) {
            button.setVisibility(8);
         } else if (titleRes[this.sliderPosition] == R.string.ethinksPorch) {
            button.setText(this.getString(R.string.arainboMaresh));
         }
      }

      if (button != null) {
         button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The label decides the branch: when it reads arainboMaresh, as set for the
               // ethinksPorch page, the user must confirm in a dialog that back or outside taps
               // cannot dismiss; otherwise the page's own step runs.
               if (button.getText().toString().contentEquals(PermissionSlideFragment.this.context.getText(R.string.arainboMaresh))) {
                  new AlertDialog.Builder(PermissionSlideFragment.this.context, R.style.popupRationaleStyle)
                        .setTitle(PermissionSlideFragment.this.context.getString(R.string.bcloudsFduqw))
                        .setMessage(PermissionSlideFragment.this.context.getString(R.string.vnotwithWhatev)).setCancelable(false)
                        .setPositiveButton(PermissionSlideFragment.this.context.getString(R.string.dpkztjChain),
                        new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores neverPermissions as true and logs the choice; the
                        // negative button has no listener, so it only closes the dialog.
                        if (PermissionSlideFragment.this.prefs != null) {
                           PermissionSlideFragment.this.prefs.edit().putBoolean("neverPermissions", true).apply();
                        }
                        PermissionSlideFragment.this.analytics.logEvent(PermissionSlideFragment.this.context, "Intro", "Click", "Never permissions");
                     }
                  }).setNegativeButton(PermissionSlideFragment.this.context.getString(R.string.odeviseThous), null).show();
               } else {
                  PermissionSlideFragment fragment = PermissionSlideFragment.this;
                  fragment.onPageAction(fragment.sliderPosition);
               }
            }
         });
      }

      // The image runs the page's step on every page, including the one whose button is hidden.
      imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            PermissionSlideFragment fragment = PermissionSlideFragment.this;
            fragment.onPageAction(fragment.sliderPosition);
         }
      });
   }

   @Override
   public void onPermissionsDenied(int permCode, List<String> permissions) {
      // Code 25 is the location request and 35 the phone state request; any other code logs
      // nothing but still shows the long toast.
      switch(permCode) {
      case 25:
         this.analytics.logEvent(this.context, "Permission", "Location", "Denied");
         break;
      case 35:
         this.analytics.logEvent(this.context, "Permission", "State", "Denied");
      }

      Toast.makeText(this.context, String.valueOf(this.getResources().getText(R.string.xoqeuhLeaven)), 1).show();
   }

   /**
    * Runs the step for the page at position, looked up in titleRes. The location check is a
    * separate if, so on that page the else chain below matches nothing further.
    */
   public void onPageAction(int position) {
      if (this.pendingRunnable != null) {
         this.handler.removeCallbacks(this.pendingRunnable);
      }

      // Location is requested only when missing, with request code 25 routing results to the
      // callbacks.
      if (titleRes[position] == R.string.xsabbaRemaini && !EasyPermissions.hasPermissions(this.context, "android.permission.ACCESS_COARSE_LOCATION")) {
         EasyPermissions.requestPermissions(this.permissionManager.buildPermissionRequest(this.context, this, 25, "android.permission.ACCESS_COARSE_LOCATION"));
      }
      if (titleRes[position] == R.string.tsamuelMiddl) {
         this.requestPhoneStatePermission();
      } else if (titleRes[position] == R.string.xassyriFailed) {
         // The overlay Granted event is logged only when requestOverlayPermission returns true;
         // onActivityResult covers the user coming back without the grant.
         if (this.permissionManager.requestOverlayPermission(this.context, this)) {
            this.analytics.logEvent(this.context, "Permission", "Overlay", "Granted");
         }
      } else {
         // Same autostart handling as dispatchPendingAction: the first resolvable intent is
         // started and both preference flags are set.
         if (titleRes[position] == R.string.hcarmelCarryin) {
            Intent[] intents;
            int count = (intents = this.permissionManager.autostartIntents).length;

            for(int index = 0; index < count; ++index) {
               Intent intent = intents[index];
               if (this.context.getPackageManager().resolveActivity(intent, 65536) != null) {
                  this.startActivity(intent);
                  if (this.prefs != null) {
                     this.prefs.edit().putInt("chinesePermission", 1).apply();
                  }

                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                  editor.putBoolean("pref_perm_autostart", true).apply();
                  break;
               }
            }
         } else if (titleRes[position] == R.string.ujehoahHdjws) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", this.context.getPackageName());
            this.startActivity(intent);
            if (this.prefs != null) {
               this.prefs.edit().putInt("xiaomiPermission", 1).apply();
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            editor.putBoolean("pref_perm_startinbg", true).apply();
         }
      }

   }

   @Override
   public void onPermissionsGranted(int permCode, List<String> permissions) {
      // Only codes 25 and 35 are logged; any other code is ignored.
      switch(permCode) {
      case 25:
         this.analytics.logEvent(this.context, "Permission", "Location", "Granted");
         break;
      case 35:
         this.analytics.logEvent(this.context, "Permission", "State", "Granted");
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Passing the result to EasyPermissions with this as receiver is what makes it call
      // onPermissionsGranted or onPermissionsDenied.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Settings.canDrawOverlays exists from API 23, hence the version test; a missing grant shows
      // the same long toast as a denied permission.
      if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this.context.getApplicationContext())) {
         Toast.makeText(this.context, String.valueOf(this.getResources().getText(R.string.xoqeuhLeaven)), 1).show();
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Context is cached once here and used by every other method; prefs and fontSize are filled
      // only when it is non-null.
      this.context = this.getContext();
      if (this.context != null) {
         this.prefs = this.permissionManager.getPrefs(this.context);
         // parseInt throws if the dnestsObededo string is not a whole number.
         this.fontSize = this.prefs.getInt("fontSize", Integer.parseInt(this.context.getString(R.string.dnestsObededo)));
      }

      // Read when the fragment is created, so setUserVisibleHint replays the action that an earlier slide stored.
      this.currentAction = ((StraitHands)this.requireActivity().getApplication()).getPendingAction();
      if (this.getArguments() != null) {
         this.sliderPosition = this.getArguments().getInt("slider-position");
         this.getArguments().getInt("slider-quantity");
      }

   }

   private static class SlideHandler extends Handler {
      public SlideHandler(PermissionSlideFragment fragment) {
         new WeakReference<>(fragment);
      }
   }
}
