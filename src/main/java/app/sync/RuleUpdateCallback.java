/*
 * Stores a fetched rule definition list after caching its icons. Each definition holds one latch
 * count, released by RuleDownloadCallback or immediately when there is no icon, and the thread
 * waits up to 60 seconds. Then, if clearRules is set, ModelSchemaRegistrar.INSTANCE runs as a
 * transaction before RuleListTransaction writes the definitions. The Last-Modified date is stored
 * on CommonSettings when that row exists, and the listener gets onComplete or the first collected
 * error.
 */
package app.sync;

import android.content.Context;

import app.net.VersionedCallback;
import app.cache.ResourceCache;
import app.update.UpdateChecker.ErrorCallback;

import com.valletra.mobiwall.model.AppSettings;
import com.valletra.mobiwall.model.RuleDefinition;

import io.realm.Case;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RuleUpdateCallback implements VersionedCallback {
	public final AppRuleManager manager;
	public final Context context;
	public final boolean clearRules;
	public final ErrorCallback listener;

	public RuleUpdateCallback(AppRuleManager manager, Context context, boolean clearRules, ErrorCallback listener) {
		this.manager = manager;
		this.context = context;
		this.clearRules = clearRules;
		this.listener = listener;
	}

	@Override
	public void onSuccess(Object result, Date lastModified) {
		List<RuleDefinition> definitions = (List<RuleDefinition>) result;
		manager.logger.debug("onResponse updateRuleDefinitions");
		List errors = new ArrayList();
		CountDownLatch latch = new CountDownLatch(definitions.size());
		for (RuleDefinition definition : definitions) {
			String icon = definition.getIcon();
			if (icon != null) {
				ResourceCache.getInstance(context).fetch(icon, new RuleDownloadCallback(this, latch, errors));
			} else {
				latch.countDown();
			}
		}
		// wait up to 60 seconds for all icon downloads
		try {
			latch.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			manager.logger.warn("Impossible to download all rule resources!", e);
			errors.add(e);
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// can still see it. The update then proceeds with the error recorded.
			Thread.currentThread().interrupt();
		}
		if (clearRules) {
			AppRuleManager.instance.realm.executeTransaction(ModelSchemaRegistrar.INSTANCE);
		}
		manager.realm.executeTransaction(new RuleListTransaction(definitions));
		AppSettings settings = manager.realm.where(AppSettings.class).equalTo("identifier", "CommonSettings", Case.SENSITIVE).findFirst();
		if (settings != null) {
			manager.realm.executeTransaction(new RulesDefinitionsDateSetter(settings, lastModified));
		}
		if (errors.isEmpty()) {
			listener.onComplete();
		} else {
			listener.onError((Throwable) errors.get(0));
		}
	}

	@Override
	public void onFailure(Throwable error) {
		listener.onError(error);
	}
}
