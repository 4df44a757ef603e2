/*
 * Stores a freshly fetched profile list in Realm once category icons are cached. For each profile,
 * it copies the enabled flag of already stored rules onto incoming rules with the same identifier,
 * then starts one icon fetch per category and waits up to 60 seconds. After that,
 * DestinationListTransaction writes all profiles and the Last-Modified date is recorded on
 * CommonSettings. The listener then receives onComplete, or onError with the first collected
 * error.
 */
package app.sync;

import android.content.Context;

import app.cache.ResourceCache;
import app.net.VersionedCallback;
import app.update.UpdateChecker.ErrorCallback;

import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.Category;
import com.valletra.mobiwall.model.Profile;
import com.valletra.mobiwall.model.Rule;

import io.realm.Case;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProfileUpdateCallback implements VersionedCallback {
	public final AppRuleManager manager;
	public final Context context;
	public final ErrorCallback listener;

	public ProfileUpdateCallback(AppRuleManager manager, Context context, ErrorCallback listener) {
		this.manager = manager;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onSuccess(Object result, Date lastModified) {
		List<Profile> profiles = (List<Profile>) result;
		manager.logger.debug("onResponse updateProfiles");
		List errors = new ArrayList();
		CountDownLatch latch = new CountDownLatch(profiles.size());
		for (final Profile profile : profiles) {
			RealmList<Category> categories = profile.getCategories();
			// One count per category. Categories without an icon count down at once, so a profile
			// with no icons does not wait.
			CountDownLatch resourceLatch = new CountDownLatch(categories.size());
			for (Category category : categories) {
				// keep the enabled state of rules that are already stored
				for (Rule rule : category.getRules()) {
					Rule oldRuleState = manager.realm.where(Rule.class).equalTo("identifier", rule.getIdentifier(), Case.SENSITIVE).findFirst();
					if (oldRuleState != null) {
						rule.setEnabled(oldRuleState.enabled);
					}
				}
				String icon = category.getIcon();
				if (icon != null) {
					ResourceCache.getInstance(context).fetch(icon, new CategoryDownloadCallback(this, resourceLatch, errors));
				} else {
					resourceLatch.countDown();
				}
			}
			try {
				// The await result is ignored: on timeout the profile is still counted as done and
				// no error is added.
				resourceLatch.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				manager.logger.warn("Impossible to download all resources!", e);
				errors.add(e);
			}
			latch.countDown();
		}
		try {
			latch.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			manager.logger.warn("Impossible to download all profile resources!", e);
			errors.add(e);
			return;
		}
		manager.realm.executeTransaction(new DestinationListTransaction(profiles));
		AppSettings settings = manager.realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
		if (settings != null) {
			manager.realm.executeTransaction(new ProfileUpdateDateSetter(settings, lastModified));
		}
		if (errors.isEmpty()) {
			listener.onComplete();
		} else {
			// Only the first error is reported; for example, with two failed icons, only the
			// earlier-added one reaches the listener.
			listener.onError((Throwable) errors.get(0));
		}
	}

	@Override
	public void onFailure(Throwable error) {
		listener.onError(error);
	}
}
