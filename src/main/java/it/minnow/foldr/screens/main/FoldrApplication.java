package it.minnow.foldr.screens.main;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import it.minnow.foldr.base.FoldrLifecycleHandler;
import it.minnow.foldr.cache.FilesCache;
import it.minnow.foldr.db.FoldrItemDao;
import it.minnow.foldr.log.Logger;

public class FoldrApplication extends Application
{
	@Override
	public void onCreate()
	{
		// Runs once per process before any activity starts. Migrations run before cache
		// invalidation, so both finish before any screen opens.
		super.onCreate();
		
		// Initialise font awesome
		Iconify.with(new FontAwesomeModule());

		// Register for lifecycle callbacks
		registerActivityLifecycleCallbacks(new FoldrLifecycleHandler());
		
		// Initialise analytics
        FlurryAgent.init(this, Logger.FLURRY_API_KEY);
        
        // Perform db migrations
        FoldrItemDao.performMigration(this);
        
        // Invalidate the current files cache if required
        FilesCache.invalidateCache(this);
	}
}
