/*
 * Connects the printer service's REST tasks with a local ORMLite device cache and the Android
 * contacts provider. Most query methods set the inherited queryKey field, build an anonymous
 * listener and start an AsyncTask. The listener passes start and failure events to the caller only
 * when the reported TaskType matches. On success it writes the returned printers to the cache
 * under a key through a StoreToCacheTask, which also receives the caller's callback. The
 * favorites, site and search queries first replay cached devices stored under the same key. Adding
 * or removing a favorite updates the cache when its task starts, and static helpers read cached
 * devices and add, find or delete a contact named after a device.
 */
package com.cymelia.mobileprint.manager;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import cache.CacheDbHelper;
import cache.DeviceQueryRef;
import cache.LoadDevicesCallable;
import cache.Query;
import cache.QueryKey;
import cache.StoreDeviceCallable;
import cache.StoreDevicesCallable;
import cache.StoreToCacheTask;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.ContactsContractWrappers;
import com.valmelix.transformer.wrapper.ContentResolverWrappers;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.DistanceUnit;
import com.cymelia.mobileprint.PrintJob2;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.TaskType;
import com.cymelia.mobileprint.AddFavoriteTask;
import com.cymelia.mobileprint.CanUnlockTask;
import com.cymelia.mobileprint.SearchPrintersTask;
import com.cymelia.mobileprint.UnlockPrinterTask;
import com.cymelia.mobileprint.FinishedListener;
import com.cymelia.mobileprint.UnlockListener;
import com.cymelia.mobileprint.ErrorListener;
import com.cymelia.mobileprint.PrintersListener;
import com.cymelia.mobileprint.PrinterEventListener;
import com.cymelia.mobileprint.PrinterRetrievalListener;
import com.cymelia.mobileprint.PrinterStatusListener;
import com.cymelia.mobileprint.TaskCallback;
import com.cymelia.mobileprint.GetFavoritePrintersTask;
import com.cymelia.mobileprint.GetPrinterByIdTask;
import com.cymelia.mobileprint.GetPrintersInRangeTask;
import com.cymelia.mobileprint.GetPrinterStatusTask;
import com.cymelia.mobileprint.GetPrintersAtSiteTask;
import com.cymelia.mobileprint.RemoveFavoriteTask;
import com.cymelia.mobileprint.models.devices.Device;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import xerox.cloudprint.RestService;

/**
 * Uses client, cacheDbHelper and the mutable queryKey field from RestServiceManager. Because
 * queryKey is shared by every method, a listener that reads it when its callback fires sees
 * whichever key the most recent call assigned.
 */
public class FavoritesDeviceManager extends RestServiceManager {

	private static final String logTag = FPReflect.getSimpleName(FavoritesDeviceManager.class);

	public FavoritesDeviceManager(RestService deviceManagerService, CacheDbHelper mobilePrintCacheDbHelper) {
		super(deviceManagerService, mobilePrintCacheDbHelper);
	}
	
	/**
	 * runAsync picks the thread pool executor. Otherwise execute() queues the task on AsyncTask's
	 * default serial executor. The cache write in onPrintersFound follows the same choice.
	 */
	public void getFavoritePrinters(final TaskCallback<List<Device>> callback, final boolean runAsync) {
		queryKey = QueryKey.GET_FAVORITE_PRINTERS;

		PrintersListener printersListener = new PrintersListener() {

			@Override
			public void onTaskStart(TaskType currentTaskType) {
				// Cached favorites are handed over right after onTaskStart, so the caller can show
				// them before the network reply. The key is the bare query name, which is the same
				// key onPrintersFound stores under.
				if (currentTaskType == TaskType.GetFavoritePrinters) {
					callback.onTaskStart();
					// Callback with cached devices while waiting for network call
					loadCachedPrinters(callback, queryKey.name());
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.GetFavoritePrinters) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onPrintersFound(List<PrintJob2> favorites) {
				// When the cache is closed no StoreToCacheTask is created, so the callback is
				// never handed to one for this result.
				if (cacheDbHelper.isOpen()) {
					StoreDevicesCallable storeDevicesCallable = 
							new StoreDevicesCallable(favorites, new Query(queryKey.name(), System.currentTimeMillis()));
					StoreToCacheTask<?> storeToCacheTask = new StoreToCacheTask<>(storeDevicesCallable, callback);
					if (runAsync) {
						storeToCacheTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, 
								cacheDbHelper.getConnectionSource());
					} else {
						storeToCacheTask.execute(cacheDbHelper.getConnectionSource());
					}
				}
			}
		};
		GetFavoritePrintersTask task = new GetFavoritePrintersTask(client, printersListener);
		if (runAsync) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Load cached devices 
	 */
	public void loadCachedPrinters(TaskCallback<List<Device>> callback, String queryKey) {
		// Only a non-empty cached list reaches the callback. An empty result, a null or closed
		// helper, or any exception leaves the callback untouched, so callers must not wait for a
		// cache reply.
		if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
			try {
				// Get devices from cache
				LoadDevicesCallable holder = new LoadDevicesCallable(cacheDbHelper, queryKey);
				// The whole load runs inside one ORMLite transaction on the helper's connection
				// source.
				List<Device> devices = TransactionManager.callInTransaction(cacheDbHelper.getConnectionSource(), holder);
				if (!devices.isEmpty()) {
					callback.onCachedPrintersRetrieved(devices);
				}
			} catch (Exception e) {
				// Ignore since nothing was retrieved from cache
			}

		}
	}

	/**
	 * Queries devices whose dev_id column equals devId and returns the first match. It returns
	 * null when none match or when the query throws SQLException. The finally block logs the
	 * elapsed milliseconds in both cases.
	 */
	public static Device getDeviceById2(CacheDbHelper cacheDbHelper, String devId) {
		Device device = null;
		Dao<Device, ?> devDao;
		long tm = System.currentTimeMillis();
		try {
			devDao = cacheDbHelper.getDeviceDao();
			List<Device> filtered = devDao.queryForEq("dev_id", devId);
			if (!filtered.isEmpty()) {
				device = filtered.get(0);
			}
		} catch (java.sql.SQLException sqe) {
			Logger.e(logTag, "ERROR - getDeviceById(): ", sqe); 
		} finally {
			Logger.i("ormlite", " Extracted  devId=" + devId + " in " + (System.currentTimeMillis() - tm));
		}
		
		return device;
	}
	
	public void getPrintersAtSite(final String siteId, final TaskCallback<List<Device>> callback) {
		queryKey = QueryKey.GET_PRINTERS_BY_SITE;
		// The site id is folded into the key, so each site has its own cached list; for example
		// site "42" gives "GET_PRINTERS_BY_SITE#42". The preload and the store below both use this
		// captured value.
		final String cacheKey = buildCacheKey(queryKey, siteId);

		PrintersListener printersListener = new PrintersListener() {

			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.GetPrintersAtSite) {
					callback.onTaskStart();
					// Callback with cached devices while waiting for network call
					loadCachedPrinters(callback, cacheKey);
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.GetPrintersAtSite) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onPrintersFound(List<PrintJob2> devices) {
				if (cacheDbHelper.isOpen()) {
					StoreDevicesCallable storeDevicesCallable = 
							new StoreDevicesCallable(devices, new Query(cacheKey, System.currentTimeMillis()));
					// Unlike getFavoritePrinters, this store always uses execute(), the default
					// serial executor.
					new StoreToCacheTask<>(storeDevicesCallable, callback)
							.execute(cacheDbHelper.getConnectionSource());
				}
			}

		};
		GetPrintersAtSiteTask task = new GetPrintersAtSiteTask(client, siteId, printersListener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void searchPrinters(final String searchCriteria, final TaskCallback<List<Device>> callback) {
		queryKey = QueryKey.SEARCH_FOR_PRINTERS;
		final String cacheKey = buildCacheKey(queryKey, searchCriteria);

		PrintersListener printersListener = new PrintersListener() {

			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.SearchPrinters) {
					callback.onTaskStart();
					// Callback with cached devices while waiting for network call
					loadCachedPrinters(callback, cacheKey);
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.SearchPrinters) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onPrintersFound(List<PrintJob2> devices) {
				if (cacheDbHelper.isOpen()) {
					// This local shadows the captured cacheKey and rebuilds it from the shared
					// queryKey field when results arrive. It matches the outer key only while
					// queryKey is still SEARCH_FOR_PRINTERS.
					String cacheKey = buildCacheKey(queryKey, searchCriteria);
					StoreDevicesCallable storeDevicesCallable = 
							new StoreDevicesCallable(devices, new Query(cacheKey, System.currentTimeMillis()));
					new StoreToCacheTask<>(storeDevicesCallable, callback)
						.execute(cacheDbHelper.getConnectionSource());
				}
			}

		};
		SearchPrintersTask task = new SearchPrintersTask(client, searchCriteria, printersListener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Joins the enum constant name and the filter with '#'. A null filter becomes the text "null",
	 * giving for example "SEARCH_FOR_PRINTERS#null".
	 */
	private String buildCacheKey(QueryKey queryKey, String filter) {
		// Build a unique cache key
		return queryKey.name()+"#"+filter;
	}

	/**
	 * Adds the device to the favorites on the service
	 * 
	 * @param device
	 * @param listener
	 */
	public void addFavorite(final Device device, final PrinterEventListener listener) {
		
		// A null listener is accepted: the service call still runs. cacheFavorite is then skipped
		// as well, because it sits inside the null check.
		FinishedListener finishedListener = new FinishedListener() {
			
			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (listener != null) {
					// The cache is written as soon as the task starts, before the service has
					// answered.
					if (currentTaskType == TaskType.AddPrinterToFavorites) {
						listener.onTaskStart();
						// Update cache
						cacheFavorite(device);
					}
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (listener != null) {
					if (currentTaskType == TaskType.AddPrinterToFavorites) {
						// onTaskFinish comes before onCallFailed, the same order as the success
						// path where onTaskFinish precedes onFavoriteAdded.
						listener.onTaskFinish();
						listener.onCallFailed(new CallFailure(error));
					}
				}
			}

			@Override
			public void onFinished() {
				// onFinished carries no task type, so it is passed on without the TaskType check
				// used by the other two events.
				if (listener != null) {
					listener.onTaskFinish();
					listener.onFavoriteAdded(device.getName());
				}
			}

		};
		AddFavoriteTask favoriteDeviceTask = new AddFavoriteTask(client, device.getDeviceId(), finishedListener);
		favoriteDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Updates the cache with the provided device marked as favorit
	 * 
	 * @param device
	 */
	private void cacheFavorite(Device device) {
		// Stores the device row, then links it to the newest stored GET_FAVORITE_PRINTERS query
		// through a DeviceQueryRef. If no such query exists yet, only the device row is written.
		if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
			try {
				// Store device in database
				CacheDbHelper.storeDevice(cacheDbHelper, device);
				// Store query to keep track of query run time
				Query query = CacheDbHelper.getLastestQuery(cacheDbHelper, QueryKey.GET_FAVORITE_PRINTERS.name());
				if (query != null) {
					DeviceQueryRef entry = new DeviceQueryRef(query, device);
					CacheDbHelper.storeDeviceQueryRef(cacheDbHelper, entry);
				}
			} catch (SQLException e) {
				Logger.e(logTag, "ERROR - updateFavoritesCache(): ", e); 
			}
		}
	}

	/**
	 * Removes the device from the favorites on the service
	 * 
	 * @param device
	 * @param listener
	 */
	public void removeFavorite(final Device device, final PrinterEventListener listener, final boolean runAsync) {
		// Unlike addFavorite, listener is used here without a null check, so callers must pass a
		// non-null listener.
		FinishedListener finishedListener = new FinishedListener() {
			
			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.RemovePrinterFromFavorites) {
					// The device is removed from the cache as the task starts, ahead of the
					// service reply.
					listener.onTaskStart();
					// Update cache
					uncacheFavorite(device);
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.RemovePrinterFromFavorites) {
					listener.onTaskFinish();
					listener.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onFinished() {
				listener.onTaskFinish();
				listener.onFavoriteRemoved(device.getName());
			}

		};
		RemoveFavoriteTask removeFavoriteTask = new RemoveFavoriteTask(client, device.getDeviceId(), finishedListener);
		if (runAsync) {
			removeFavoriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			removeFavoriteTask.execute();
		}
	}
	
	/**
	 * Removes the provided device from the cache
	 * 
	 * @param device
	 */
	private void uncacheFavorite(Device device) {
		if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
			try {
				Dao<Device, ?> deviceDao = cacheDbHelper.getDeviceDao();
				// Remove device from database
				if (deviceDao.delete(device) != 1) {
					Logger.d(logTag, "DEBUG - unfavoriteDevice(): Failed to remove from cache dev_id="+device.getDeviceId());
				}
			} catch (SQLException e) {
				Logger.e(logTag, "ERROR - removeFromFavoritesCache(): ", e); 
			}
		}
	}

	/**
	 * Deletes, in one batch on the contacts authority, every raw contact whose display_name equals
	 * the device name. It then shows a localized message formatted with that name. On any
	 * exception it logs, shows a fixed error text and returns false; the finally block closes the
	 * Formatter whenever one was created.
	 */
	public static boolean removeDeviceContact(Context context, final Device device) {

		boolean success = false;
		Formatter formatter = null;

		try {
			ArrayList<ContentProviderOperation> contactOperations = new ArrayList<ContentProviderOperation>();

			contactOperations.add(
				ContactsContractWrappers
					.newDelete(ContactsContract.RawContacts.CONTENT_URI)
					.withSelection("display_name=?", 
							new String[] { device.getDeviceName() })
					.build()
			);

			ContentResolverWrappers.applyBatch(context.getContentResolver(), "com.android.contacts", contactOperations);
			success = true;
			formatter = new Formatter(Locale.getDefault());
			AppServices.showMessage(context, formatter.format(
					context.getString(R.string.SDE_PRINTER_PCTREMOVED_FROM), 
					device.getDeviceName()).toString());
		} catch (Exception e) {
			Logger.e("DeletePrinterContact", e.toString());
			AppServices.showMessage(context,"error removing pritner contact from contacts");
		} finally {
			if (formatter != null) {
				formatter.close();
			}
		}

		return success;
	}

	/**
	 * Builds a three-step batch: a raw contact with null account type and name, then a
	 * structured-name row and an email row for it. Any exception is logged and returns false, with
	 * no message shown to the user.
	 */
	public static boolean addDeviceContact(Context context,
			final Device device) {

		boolean success = false;
		Formatter formatter = null;

		try {
			ArrayList<ContentProviderOperation> contactOperations = new ArrayList<ContentProviderOperation>();
			String DISPLAY_NAME_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
			String EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

			// This insert must stay first in the list, because both data rows below take their
			// RAW_CONTACT_ID from result index 0 of the batch.
			contactOperations.add(ContactsContractWrappers
					.withValue(ContactsContractWrappers.withValue(
							ContactsContractWrappers
									.newInsert(ContactsContract.RawContacts.CONTENT_URI),
							ContactsContract.RawContacts.ACCOUNT_TYPE, null),
							ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.build());

			// withValueBackReference(RAW_CONTACT_ID, 0) fills in the id produced by the first
			// operation when the batch is applied.
			contactOperations.add(ContactsContractWrappers
					.withValue(ContactsContractWrappers
							.withValue(ContactsContractWrappers
									.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.Data.RAW_CONTACT_ID,
											0),
									ContactsContract.Data.MIMETYPE, DISPLAY_NAME_TYPE),
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							device.getDeviceName()).build());

			contactOperations
					.add(ContactsContractWrappers
							.withValue(ContactsContractWrappers
									.withValue(ContactsContractWrappers
											.newInsert(ContactsContract.Data.CONTENT_URI)
											.withValueBackReference(
													ContactsContract.Data.RAW_CONTACT_ID,
													0),
											ContactsContract.Data.MIMETYPE,
											EMAIL_TYPE),
									ContactsContract.CommonDataKinds.Email.DATA, device.getEmailAddress())
							.build());

			ContentResolverWrappers.applyBatch(context.getContentResolver(), "com.android.contacts",
					contactOperations);
			formatter = new Formatter(Locale.getDefault());
			AppServices.showMessage(context, formatter.format(
					context.getString(R.string.SDE_DEVICE_PCTADDED_CONTACTS), 
					device.getDeviceName()).toString());
			// success is set only after the message is shown. An exception while formatting or
			// showing it therefore returns false even though the contact was already written.
			success = true;

		} catch (Exception e) {
			Logger.e("DeviceManager", e.toString());
			success = false;
		} finally {
			if (formatter != null) {
				formatter.close();
			}
		}

		return success;
	}

	/**
	 * Returns true when any contacts data row has data1 equal to the device name. data1 holds the
	 * display name in structured-name rows and the address in email rows, so the name row written
	 * by addDeviceContact matches. A null name is sent as the string "null". Query exceptions are
	 * not caught and reach the caller, but the cursor is closed either way.
	 */
	public static boolean hasDeviceContact(Context context,
			final Device device) {

		boolean contactEmailExist = false;
		Cursor cursor = null;

		try {
			cursor = ContentResolverWrappers.query(
					context.getContentResolver(),
					ContactsContract.Data.CONTENT_URI, new String[] { "data1" },
					"data1=?",
					new String[] { String.valueOf(device.getDeviceName()) },
					null);
			if (cursor != null) {
				contactEmailExist = cursor.getCount() > 0;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return contactEmailExist;
	}

	/**
	 * The printer is written to the cache through loadDevice, and the Device it returns goes to
	 * the callback. The callback receives null if the cache is closed or the write fails.
	 */
	public void getPrinterById(final String printerId, final PrinterRetrievalListener callback) {
		queryKey = QueryKey.GET_PRINTER_BY_ID;

		UnlockListener unlockListener = new UnlockListener() {
			
			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.GetPrinterByPrinterId) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.GetPrinterByPrinterId) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onPrinterUnlocked(PrintJob2 printer) {
				// queryKey is read at result time, as in getFavoritePrinters.
				callback.onPrinterRetrieved(loadDevice(printer, new Query(queryKey.name(), System.currentTimeMillis())));
			}
		};

		new GetPrinterByIdTask(client, printerId, unlockListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * The result is wrapped in a new Device directly, without reading or writing the cache;
	 * unlockPrinter below works the same way but also sends the pin.
	 */
	public void canUnlockPrinter(final String printerId, final PrinterRetrievalListener callback) {
		UnlockListener unlockListener = new UnlockListener() {
			
			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.CanUnlockPrinterTask) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.CanUnlockPrinterTask) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onPrinterUnlocked(PrintJob2 printer) {
				callback.onPrinterRetrieved(new Device(printer));
			}
		};

		CanUnlockTask task = new CanUnlockTask(client, printerId, unlockListener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}
	
	public void unlockPrinter(String printerId, String pin, final PrinterRetrievalListener callback) {
		UnlockListener unlockListener = new UnlockListener() {

			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.UnlockPrinterTask) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.UnlockPrinterTask) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onPrinterUnlocked(PrintJob2 printer) {
				callback.onPrinterRetrieved(new Device(printer));
			}
		};

		new UnlockPrinterTask(client, printerId, pin, unlockListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Runs StoreDeviceCallable in one transaction and returns the Device it yields. It returns
	 * null without throwing when the helper is null or closed, or when any exception occurs.
	 */
	private Device loadDevice(PrintJob2 xprDevice, Query query) {
		Device device = null;
		if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
			try {
				StoreDeviceCallable callable = new StoreDeviceCallable(xprDevice, query);
				device = TransactionManager.callInTransaction(
						cacheDbHelper.getConnectionSource(), callable);
			} catch (Exception e) {
				Logger.e(logTag, "loadXprDevice() ", e);
			}
		}
		return device;

	}

	/**
	 * Start and failure are passed on only when the task reports TaskType.GetPrinterByPrinterId.
	 * The status itself arrives through onError as an id and message, which go straight to
	 * onPrinterStatus.
	 */
	public void getPrinterStatusById(String printerId, final PrinterStatusListener callback) {
		queryKey = QueryKey.GET_PRINTER_STATUS_BY_ID;
		ErrorListener errorListener = new ErrorListener() {
			
			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.GetPrinterByPrinterId) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.GetPrinterByPrinterId) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onError(int errorId, String errorMsg) {
				callback.onPrinterStatus(errorId, errorMsg);
			}
		};

		new GetPrinterStatusTask(client, printerId, errorListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Unlike the favorites, site and search queries, no cached list is replayed on start. Results
	 * are stored under a key built from the location, range and unit.
	 */
	public void getPrintersInRange(Location location, Integer range, boolean inKm, final TaskCallback<List<Device>> callback) {
		queryKey = QueryKey.GET_PRINTERS_IN_RANGE;

		PrintersListener printersListener = new PrintersListener() {

			@Override
			public void onTaskStart(TaskType currentTaskType) {
				if (currentTaskType == TaskType.GetPrintersInRange) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(TaskType currentTaskType, ServiceError error) {
				if (currentTaskType == TaskType.GetPrintersInRange) {
					callback.onCallFailed(new CallFailure(error));
				}
			}

			@Override
			public void onPrintersFound(List<PrintJob2> devices) {
				if (cacheDbHelper.isOpen()) {
					StoreDevicesCallable storeDevicesCallable = 
							new StoreDevicesCallable(devices, 
									new Query(
											buildCacheKey(queryKey, buildLocationKey(location, range, inKm)), 
											System.currentTimeMillis()));
					new StoreToCacheTask<>(storeDevicesCallable, callback)
						.execute(cacheDbHelper.getConnectionSource());
				}
			}
		};
		// inKm selects the unit sent to the service, and the same flag picks the "km" or "mi"
		// suffix in the cache key.
		DistanceUnit distanceUnit = inKm ? DistanceUnit.KILOMETERS : DistanceUnit.MILES;
		new GetPrintersInRangeTask(client, location, range, distanceUnit, printersListener).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * %f prints six decimals using the default locale, so the key text depends on that locale.
	 * With a dot-decimal locale, latitude 45.5, longitude -73.6, range 10 and inKm true give
	 * "lat:45.500000-lon:-73.600000-10-km".
	 */
	@SuppressLint("DefaultLocale")
	private String buildLocationKey(Location location, Integer range, boolean inKm) {
		String highOrLow = inKm ? "km" : "mi";
		return String.format("lat:%f-lon:%f-%d-%s", 
				location.getLatitude(), location.getLongitude(), range, highOrLow);
	}
}
