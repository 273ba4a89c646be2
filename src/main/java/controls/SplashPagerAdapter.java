/*
 * Supplies the splash help pages for a view pager, choosing the page set from the login state each
 * time getItem or getCount runs. Logged-in cloud users get three pages; everyone else, including
 * anyone not logged in, gets four.
 */
package controls;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.cymelia.mobileprint.fragments.splash.HowToEmailFragment;
import com.cymelia.mobileprint.fragments.splash.LocalPrintingHelpFragment;
import com.cymelia.mobileprint.fragments.splash.LoginHelpFragment;
import com.cymelia.mobileprint.fragments.splash.PrintFromOtherAppHelpFragment;
import com.cymelia.mobileprint.fragments.splash.SplashVideoFragment;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.AppState;

public class SplashPagerAdapter extends FragmentPagerAdapter {

  public SplashPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    Fragment frag;

    // Serve up fragment based on position in view pager.
    // Cloud users get the email help page instead of the video and login pages.
    if (ActivityUtils.isLoggedIn() && AppState.getInstance().getUser().isCloudUser()) {
      // Position 0 is other-app printing, 1 is email help, and 2 or any higher position is local
      // printing.
      switch (position) {
        case 0:
          frag = new PrintFromOtherAppHelpFragment();
          break;
        case 1:
          frag = new HowToEmailFragment();
          break;
        default:
          frag = new LocalPrintingHelpFragment();
          break;
      }
    } else {
      // Position 0 is the video, 1 login help, 2 local printing, and 3 or any higher position
      // other-app printing.
      switch (position) {
        case 0:
          frag = new SplashVideoFragment();
          break;
        case 1:
          frag = new LoginHelpFragment();
          break;
        case 2:
          frag = new LocalPrintingHelpFragment();
          break;
        default:
          frag = new PrintFromOtherAppHelpFragment();
          break;
      }
    }
    return frag;
  }


  @Override
  public int getCount() {
    // Cloud users see three pages, everyone else four
    return (ActivityUtils.isLoggedIn() && AppState.getInstance().getUser().isCloudUser()) ? 3 : 4;
  }
}
