package com.valletra.mobiwall.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.valletra.mobiwall.R;
import com.valletra.mobiwall.view.PinAccessActivity;

import common.util.StringHelper;
import shared.app.core.widget.WidgetUpdateTask;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Classe che implementa il widget.<br>
 * 
 */
public class Widget extends AppWidgetProvider {

	//Indica lo status della protezione (ovvero è attiva/disattiva)
	public int protectionStatus;

	//RemoteView del widget
    public RemoteViews remoteViews;
	
	//Indica il livello di visibilità della barra delle statistiche
	public int statVisibility;
	
    /**
     * Restituisce l'ora dell'ultimo aggiornamento del widget.<br>
     * @return Stringa amichevole.
     */
    public String getLastUpdateText()
	{
	//Istanza di GregorianCalendar per restituire data e ora
    GregorianCalendar date = new GregorianCalendar();
    
    //Ora
    int hour = date.get(Calendar.HOUR_OF_DAY);
    
    //Minuti
    int minutes = date.get(Calendar.MINUTE);
    
	//Stringa vuota per la conversione di ora e minuti
    String hourS = "";
    String minuteS = "";
    
    //Conversione di ora e minuti
    hourS = StringHelper.concatInt(hourS, hour);
    minuteS = StringHelper.concatInt(minuteS, minutes);
    
    //Controllo di ora e minuti visto che possono assumere una cifra
    //Se ora o minuto hanno una cifra li possiamo migliorare aggiungendo lo ZERO alla stringa
    if (hour < 10) {
    	// Values under 10 get one leading zero, so hour 9 and minute 5 give 09:05, while values of
    	// 10 or more are used as they are.
    	hourS = StringHelper.concatString("0", hourS);
    }
    if (minutes < 10) {
    	minuteS = StringHelper.concatString("0", minuteS);
    }
    
		//Restituzione della data con la stringa pronta all'uso
		return "Ultimo aggiornamento " + hourS + ":" + minuteS;
	}
    
    @Override
    public void onEnabled(Context context) {
    	
    }

    @Override
    public void onDisabled(Context context) {
    	
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class only turns framework widget broadcasts into onUpdate calls; the stat bar
		// click sends its ids under "ids", so the branch below is what redraws for it.
		super.onReceive(context, intent);

		//Costruzione di un Bundle con il content in entrata
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
		    //Identificativo del widget
		    int[] ids = extras.getIntArray("ids");
		    // A missing key reads as 0, which matches neither 1 nor 2 in onUpdate, so the stat bar
		    // visibility is then left unset.
		    statVisibility = extras.getInt("stat");
		    
			if (ids != null) {
				//Se c'è un extra con un identificativo inteso come chiave viene effettuato un aggiornamento alla RemoteView
			    protectionStatus = extras.getInt("status");
			    statVisibility = extras.getInt("stat");
			    
			    onUpdate(context, AppWidgetManager.getInstance(context), ids);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		//Aggiornamento del widget da inviare all'AppWidgetManager
		if (appWidgetIds != null)  {
			for (int widgetId : appWidgetIds) {
				//Indico il layout che è stato creato per il widget
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
				
				//Nascondo o visualizzo la barra delle statistiche
				if (statVisibility == 1) {
					remoteViews.setViewVisibility(R.id.statLayout, View.VISIBLE);
				} else if (statVisibility == 2) {
					remoteViews.setViewVisibility(R.id.statLayout, View.GONE);
				}
				
				//Verifico lo status di protezione per impostare il testo dello status
				if (protectionStatus == 1) {
					remoteViews.setTextViewText(R.id.appwidget_text, context.getResources().getString(R.string.protection_widget_active));
				} else if (protectionStatus == 2) {
					remoteViews.setTextViewText(R.id.appwidget_text, context.getResources().getString(R.string.protection_widget_notActive));
				}
				
				//Lancio dell'aggiornamento in un nuovo thread
				Runnable task = new WidgetUpdateTask(this, appWidgetManager, widgetId);
				// The task receives this provider and runs alongside the rest of this pass,
				// started before the update text, click handlers and updateAppWidget below are
				// applied.
				Thread updateThread = new Thread(task);
				updateThread.start();
				
				//Impostazione del testo dell'ultimo aggiornamento effettuato
				remoteViews.setTextViewText(R.id.lastUpdate, this.getLastUpdateText());
				
				//Controllo del click effettuato sul logo del widget
				Intent cIntent = new Intent(context, PinAccessActivity.class);
				// Reuses an existing PinAccessActivity in the task, closing any activities above
				// it.
				cIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, cIntent, 0);
				//Applicazione del PendingIntent all'ID del logo del widget
				remoteViews.setOnClickPendingIntent(R.id.logoWidget, pIntent);
				
				//Rilevamento del click sulla barra statistiche
				Intent intent = new Intent(context, Widget.class);
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				
			    //Costruzione di un nuovo array di ID in base alla classe Widget
				int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget.class));
				
				//Viene inviato l'array degli ID con il "traguardo" dell'intent ed anche il flag "0" che servirà al ricevitore in caso di esecuzione del broadcast
				intent.putExtra("ids",ids);
				intent.putExtra("status", 0);
				// stat 1 makes the stat bar visible on the redraw that the tap triggers.
				intent.putExtra("stat", 1);
				
				//Creazione di un PendingIntent per il broadcast di aggiornamento del widget
				PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				//Aggiunta del listener al click
				remoteViews.setOnClickPendingIntent(R.id.statLayout, pendingUpdate);

	            //Aggiornamento del widget con appWidgetManager ed il layout remoteViews
	            appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}
}
