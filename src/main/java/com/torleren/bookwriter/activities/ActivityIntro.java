package com.torleren.bookwriter.activities;

import android.os.Handler;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.h;
import com.torleren.bookwriter.fragments.HideNsfwFragment;
import com.torleren.bookwriter.fragments.WhatsNewFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * <B>ActivityIntro</B> shows a set of intro slides.  Which slides are shown depends on the intent
 * extras: a "What's New" slide, an EU privacy slide and a slide for hiding NSFW content.
 *
 * @see HideNsfwFragment
 * @see WhatsNewFragment
 */
public class ActivityIntro extends AppIntro
{
	public static String whatsNewExtra = "SHOW_WHATS_NEW";
	public static String nsfwExtra = "SHOW_HIDE_NSFW";
	public static String cookiesExtra = "SHOW_COOKIES";

	private boolean showWhatsNew = false;
	private boolean showNsfw = false;
	private boolean showCookies = false;

	HideNsfwFragment nsfwFragment = null;

	Handler handler = new IntroHandler(this);


	@Override
	public final void g()
	{
		try
		{
			// Each extra defaults to false, so an intent that carries none of them adds no slides
			// at all.
			showWhatsNew = getIntent().getBooleanExtra(whatsNewExtra, false);
            showNsfw = getIntent().getBooleanExtra(nsfwExtra, false);
            showCookies = getIntent().getBooleanExtra(cookiesExtra, false);

			// Slides are added in this order, so What's New always comes before the privacy slide,
			// and the NSFW slide is always last.
			if (showWhatsNew)
			{
				WhatsNewFragment slide = new WhatsNewFragment();
				a(slide);
			}

			if (showCookies)
			{
				String headline = getString(R.string.intro_eu_privacy);
				String detail = getString(R.string.intro_eu_privacy_detail);
				a(h.a(headline, detail,
						getResources().getColor(R.color.Main),
						getResources().getColor(R.color.Main)));
			}

			if (showNsfw)
			{
				// Kept in a field rather than a local, so the fragment stays reachable after
				// setup.
				nsfwFragment = new HideNsfwFragment();
				a(nsfwFragment);
			}

            f();
		}
		catch (Exception ex)
		{
			BookWriterTools.logException(this, "BW.ActivityIntro.init", ex);
		}
	}



	// Do nothing when the back button is pressed.
	@Override
	public void onBackPressed()
	{
	}


	// Closes the intro.
	public final void finishIntro()
	{
		finish();
	}



	@Override
	public final void h()
	{
		// Do nothing.
	}


	@Override
	public final void i()
	{
		try
		{
			// The privacy slide is marked as shown only when it was part of this intro.
			if (showCookies)
			{
				MyApplication.markCookiesShown(this);
			}

			// When the NSFW slide was shown, the activity is not finished here. The save runs on
			// its own thread instead.
			if (showNsfw)
			{
				Thread saveThread = new Thread(new IntroSaveRunnable(this));
				saveThread.setName("SavingAttribute");
				saveThread.start();
			}
			else
			{
				finish();
			}
		}
		catch(Exception ex)
		{
			BookWriterTools.logException(this, "BW.ActivityIntro.onDonePressed", ex);
		}
	}
}
