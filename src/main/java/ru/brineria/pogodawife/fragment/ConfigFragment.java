/*
 * Drives a widget configuration screen: it reads the widget ID from the host activity's intent,
 * loads that widget's saved city and update choice from shared preferences keyed by that ID, and
 * lets the user change them. fetchCity starts a background city search that fills the list,
 * tapping a result makes that city the pending choice, and a dialog returns the update choice
 * through onActivityResult. Nothing is written until Save, which stores the four values, sets an
 * OK result and asks the widget to refresh. Any other exit keeps the cancelled result set in
 * onCreate. The fragment is retained, so loaded results survive activity re-creation.
 */
package ru.brineria.pogodawife.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import ru.brineria.pogodawife.PogodaWidget;
import ru.brineria.pogodawife.R;
import ru.brineria.pogodawife.model.City;
import ru.brineria.pogodawife.network.HttpQuery;
import ru.brineria.pogodawife.util.CityAdapter;

public class ConfigFragment extends Fragment {
	/**
	 * Preference file name; the keys below get the widget ID appended, so each widget has its own
	 * entries, e.g. widget_city_id with ID 7 becomes widget_city_id7.
	 */
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_CITY_ID = "widget_city_id";
	public static final String WIDGET_CITY_TITLE = "widget_city_title";
	public static final String WIDGET_CITY_REGION = "widget_city_region";	
	public static final String WIDGET_NUMBER_UPDATE = "widget_number_update";
	/**
	 * Request codes given to setTargetFragment; only REQUEST_UPDATE is handled in
	 * onActivityResult.
	 */
	protected static final int REQUEST_UPDATE = 0;
	protected static final int REQUEST_SEARCH = 1;
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, which makes onCreate
	 * finish the activity.
	 */
	private int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;	
	/**
	 * Carries the widget ID back to the host; set first as the cancelled result and reused as the
	 * OK result on save.
	 */
	private Intent resultValue;
	private SharedPreferences sp;
	
	/**
	 * Pending settings shown on screen; they reach preferences only on Save.
	 */
	private String mCityId;
	private String mCityTitle;
	private String mCityRegion;
	/**
	 * Index into the updateSettings string array, 0 when nothing is stored.
	 */
	private int mNumberUpdate;
	
	private CityAdapter mAdapter;
	/**
	 * Last search results, kept across view re-creation because the instance is retained.
	 */
	private ArrayList<City> mCities;
	private TextView currentCity;
	private TextView configUpdate;
	private SearchView searchView;
	private ListView listViewResult;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// ID виджета
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		// Without extras the ID stays invalid and the activity is finished below.
		if (extras != null)
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// если идентификатор виджета не задан (INVALID_APPWIDGET_ID), то завершаем работу Activity
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
			getActivity().finish();
		// создаем Intent с ID виджета и кладем ответ RESULT_CANCELED
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Setting RESULT_CANCELED up front means any exit other than Save reports a cancelled
		// configuration.
		getActivity().setResult(Activity.RESULT_CANCELED, resultValue);

		// получаем настройки
		sp = getActivity().getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
		// Missing keys fall back to string resources, so a new widget starts with the default city
		// and update index 0.
		mCityId = sp.getString(WIDGET_CITY_ID + widgetID,
				getActivity().getString(R.string.config_city_id_default));
		mCityTitle = sp.getString(WIDGET_CITY_TITLE + widgetID, 
				getActivity().getString(R.string.config_city_title_default));
		mCityRegion = sp.getString(WIDGET_CITY_REGION + widgetID, 
				getActivity().getString(R.string.config_city_region_default));
		mNumberUpdate = sp.getInt(WIDGET_NUMBER_UPDATE + widgetID, 0);
		
		// сохраняем фрагмент после пересоздания активности
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//надуваем макет и получаем его ссылку
		View v = inflater.inflate(R.layout.fragment_config, container, false);
		
		// ссылаемся на view
		currentCity = (TextView) v.findViewById(R.id.currentCity);
		currentCity.setText(mCityTitle + ", " + mCityRegion);
		
		// получаем экземпляр SearchManager для взаимодействия с поиском
		// и устанавливаем данную Activity как searchable-Activity для SearchView
		SearchManager searchManager  =
        		(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) v.findViewById(R.id.searchViewCity);
        // Links the SearchView to the hosting activity's searchable configuration, so submitted
        // queries are sent to that activity as search intents.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // убираем фокус с поля поиска
        searchView.clearFocus();
        
        // ссылаемся на view Обновлять
		configUpdate = (TextView) v.findViewById(R.id.configUpdate);
		// mNumberUpdate is used directly as an array index, so it must stay within the
		// updateSettings array.
		configUpdate.setText(getActivity()
				.getResources().getStringArray(R.array.updateSettings)[mNumberUpdate]);
		// обработка нажатия на LinearLayout
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layoutUpdate);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on the current choice and answers through onActivityResult with
				// REQUEST_UPDATE.
				DialogUpdate dialog = DialogUpdate.newInstance(mNumberUpdate);
				dialog.setTargetFragment(ConfigFragment.this, REQUEST_UPDATE);
	            dialog.show(getFragmentManager(), "Update");
			}
		});

		// ссылаемся на view ListView, если список городов уже был получен, используем его
		listViewResult = (ListView) v.findViewById(R.id.listResult);
		// When the view is rebuilt, the retained list is reused, so earlier results reappear.
		if (mCities == null)
			mCities = new ArrayList<City>();
		mAdapter = new CityAdapter(getActivity(), mCities);
		listViewResult.setAdapter(mAdapter);

		// при выборе элемента в ListView изменяем данные
		listViewResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {	          
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mCities, the list the adapter was built on.
				updateFragment(mCities.get(position));
	        }
		});
		
		// обработка нажатия на yandex
		TextView linkYandex = (TextView) v.findViewById(R.id.textYandex);
		linkYandex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getActivity().getString(R.string.config_link_yandex)));
				getActivity().startActivity(intent);
			}
		});
		
		mAdView = (AdView) v.findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		return v;
	}
	
	/**
	 * Makes the tapped city the pending choice, empties the result list through the adapter,
	 * confirms with a toast and resets the search field.
	 */
	public void updateFragment(City city) {
		mCityId = city.getIdCity();
		mCityTitle = city.getTitleCity();
		mCityRegion = city.getRegionCity();
	    currentCity.setText(mCityTitle + ", " + mCityRegion);
	    mAdapter.clear();
	    Toast.makeText(getActivity(), getActivity().getString(R.string.toast_search_ok_city1) + 
	    		"  " + city.getTitleCity() + "  " + 
	    		getActivity().getString(R.string.toast_search_ok_city2), Toast.LENGTH_LONG).show();
	    // Passing false keeps setQuery from submitting the emptied text.
	    searchView.setQuery("", false);
	    //убираем клавиатуру
	    searchView.clearFocus();
    }
	
	/**
	 * Only OK results are handled; for REQUEST_UPDATE the chosen index arrives in the
	 * ru.brineria.pogodawife.number_item extra, defaulting to 0.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// если вернулось SUCCESS
		if (resultCode != Activity.RESULT_OK)
			return;
		// определяем откуда пришли результаты
        switch (requestCode) {
        // пришли результаты от DialogUpdate
        case REQUEST_UPDATE:
        	// берем результат
        	mNumberUpdate = data.getIntExtra("ru.brineria.pogodawife.number_item", 0);
        	// обновляем
        	configUpdate.setText(getActivity().getResources().getStringArray(R.array.updateSettings)[mNumberUpdate]);
        	// убираем клавиатуру
        	searchView.clearFocus();
        	break;
        // REQUEST_SEARCH and any other code are ignored.
        default:
        	break;	
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_cancel_save, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Cancel closes without writing, leaving the cancelled result from onCreate.
		case R.id.menu_item_cancel: // отмена
			// закрываем активность
			getActivity().finish();
			return true;
		case R.id.menu_item_save: // сохранение
			// записываем значения в эдиторы
		    SharedPreferences.Editor editor = sp.edit();
			// Writes under the same per-widget keys that onCreate reads.
			editor.putString(WIDGET_CITY_ID + widgetID, mCityId);
			editor.putString(WIDGET_CITY_TITLE + widgetID, mCityTitle);
			editor.putString(WIDGET_CITY_REGION + widgetID, mCityRegion);
			editor.putInt(WIDGET_NUMBER_UPDATE + widgetID, mNumberUpdate);
			// commit is synchronous, so the write finishes before the widget update calls below
			// run.
			editor.commit();
			// положительный ответ для получения настроенного виджета
			getActivity().setResult(Activity.RESULT_OK, resultValue);
			// создаем из активити контекст
			Context context = getActivity(); 
			// экземпляр AppWidgetManager для взаимодействия с виждетами из активити
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// обновляем название города
			PogodaWidget.updateWidget(context, appWidgetManager, widgetID);
			// запускаем обновление погоды
    		PogodaWidget.updateWeather(context, widgetID);

			// закрываем активность
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Starts the background search only when an active network is connected; otherwise it shows a
	 * toast and leaves the list as it is.
	 */
	public void fetchCity(String queryCity) {
		// проверка сети
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, hence the null
		// check.
		boolean isNetworkAvailable = (networkInfo != null && networkInfo.isConnected());

		if (isNetworkAvailable) {
			// если есть сеть запускаем асинхронную задачу
			new FetchCityTask().execute(queryCity);
		} else
			// если сети нет выводим Toast
			Toast.makeText(getActivity(), 
					getActivity().getString(R.string.toast_net_no_city), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onPause() {
		// The ad view is paused, resumed and destroyed along with the fragment; the null checks
		// cover calls made before onCreateView has set it.
		if (mAdView != null) {
			mAdView.pause();
	      }
	      super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}
	
	@Override
	public void onDestroy() {
	    if (mAdView != null) {
	    	mAdView.destroy();
	    }
	    super.onDestroy();
	}
	
	// асинхронный поиск городов по введенному запросу
	private class FetchCityTask extends AsyncTask<String, Void, ArrayList<City>> {
		/**
		 * Progress dialog shown while the query runs.
		 */
		private DialogProgress dialog;
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			dialog = new DialogProgress();
			dialog.setTargetFragment(ConfigFragment.this, REQUEST_SEARCH);
            // The tag Search is what onPostExecute uses to find the dialog again.
            dialog.show(getFragmentManager(), "Search");
		}
		
		@Override
		protected ArrayList<City> doInBackground(String... params) {
			// Runs off the main thread; only the first query string is used.
			return (new HttpQuery().fetchCity(params[0]));
		}
		
		@Override
		protected void onPostExecute(ArrayList<City> cities) {
			// экран закрыт, пока шел поиск
			if (!isAdded())
				return;
			// после пересоздания активности диалог показывает уже новый фрагмент
			dialog = (DialogProgress) getFragmentManager().findFragmentByTag("Search");
			// The dialog is found by tag instead of the field, because re-creation may have
			// replaced the dialog instance.
			if (dialog != null)
				dialog.dismissAllowingStateLoss();
			
			// Replaces the retained list, so the result must be non-null for the size check below.
			mCities = cities;
			// если массив не пустой передаем его адаптеру
			if (mCities.size() != 0) {
				sortByTitleCity(mCities);
				// A new adapter is built because mCities now refers to a different list from the
				// one the old adapter holds.
				mAdapter = new CityAdapter(getActivity(), mCities);
				listViewResult.setAdapter(mAdapter);
			// если найденных городов не найдено
			} else {
				// With no results the old list is emptied and a toast reports that no city was
				// found.
				mAdapter.clear();
				Toast.makeText(getActivity(),
					getActivity().getString(R.string.toast_search_no_city), Toast.LENGTH_LONG).show();
			}
			
			// Clearing focus hides the keyboard after the search.
			searchView.clearFocus();
		}
		
		// сортировка массива найденных городов по Алфавиту
		private void sortByTitleCity(ArrayList<City> arrayCity) {
			// Bubble sort by title using String.compareTo, which is case-sensitive and compares
			// UTF-16 code units; each pass moves the largest remaining title to the end, e.g.
			// [Tver, Omsk] becomes [Omsk, Tver], and equal titles are never swapped, so they keep
			// their order.
			for (int i = 0; i < arrayCity.size(); i++) {
				for (int j = 0; j < arrayCity.size() - i - 1; j++) {
					if (arrayCity.get(j).getTitleCity().compareTo(arrayCity.get(j+1).getTitleCity()) > 0) {
						City t = arrayCity.get(j);
						arrayCity.set(j, arrayCity.get(j+1));
						arrayCity.set(j+1, t);
					}
				}
			}
		}
		
	}

}
