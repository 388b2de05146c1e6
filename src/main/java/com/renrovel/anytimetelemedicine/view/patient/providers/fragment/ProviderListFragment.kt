/*
 * Shows the patient's practices in a RecyclerView, loading them from the view model when the view
 * is created and again on every resume. It handles EventBus events to remove, edit or phone a
 * provider. Every Rx subscription goes into one CompositeDisposable, which is created in onCreate
 * and disposed in onDestroy. EventBus registration runs from onStart to onStop, so the handlers
 * only fire while the fragment is started. Visible labels are looked up in App.hashMap, keyed by
 * string resources.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ATPError
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.view.patient.PatientActivity
import com.renrovel.anytimetelemedicine.view.patient.children.fragment.ChildrenListFragmentNew
import com.renrovel.anytimetelemedicine.view.patient.providers.AddProviderActivity
import com.renrovel.anytimetelemedicine.view.patient.providers.EditProviderActivity
import com.renrovel.anytimetelemedicine.view.patient.providers.EventProviderAdded
import com.renrovel.anytimetelemedicine.view.patient.providers.adapter.EventEditProvider
import com.renrovel.anytimetelemedicine.view.patient.providers.adapter.EventMakePhoneCall
import com.renrovel.anytimetelemedicine.view.patient.providers.adapter.EventRemoveProvider
import com.renrovel.anytimetelemedicine.view.patient.providers.adapter.ProviderRecyclerViewAdapter
import com.renrovel.anytimetelemedicine.viewmodel.ProviderListViewModel
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.HttpException
import timber.log.Timber

class ProviderListFragment : Fragment() {
    /**
     * This is never changed in this class, so loadData always picks a LinearLayoutManager; a value
     * above 1 would give a grid with that many columns.
     */
    private var columnCount = 1

    /**
     * It is nullable, so the safe-call adds do nothing if they run before onCreate has created it.
     */
    private var disposable: CompositeDisposable? = null

    /**
     * The view model comes from the App factory when the fragment is constructed, not on each view
     * creation.
     */
    private val providerListViewModel: ProviderListViewModel = App.injectProviderListViewModelFactory()

    lateinit var txtTitle: TextView

    lateinit var lblAdd: TextView

    lateinit var recyclerView: RecyclerView

    /**
     * Holds the last list received; each successful load builds a new adapter from it.
     */
    private var practiceList: List<ProviderDisplayModel>? = null

    private lateinit var bAddNewProvider: ImageView

    lateinit var bStartVisit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_provider_list, container, false)
        bAddNewProvider = view.findViewById(R.id.buttonAddNewProvider)
        bAddNewProvider.setOnClickListener { startAddProvider() }
        view.findViewById<TextView>(R.id.lblAdd)
            .setOnClickListener { startAddProvider() }
        lblAdd=view.findViewById(R.id.lblAdd)
        txtTitle=view.findViewById(R.id.txtTitle)

        recyclerView = view.findViewById(R.id.list)
        bStartVisit = view.findViewById(R.id.bStartVisit)
        // loadData runs here and again in onResume, so the first display makes two requests, and
        // each one replaces the adapter.
        loadData()
        // Click listener on Request a visit
        bStartVisit.setOnClickListener {
            // The current container content is replaced with the children list under the tag
            // "CHILDREN", without a back-stack entry. The bottom navigation is then moved to the
            // profile item.
            val clfn = ChildrenListFragmentNew()
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.frag_container,
                clfn,"CHILDREN").commit()
            PatientActivity.navigation1.setSelectedItemId(R.id.nav_profile)
        }

        //Hide keyboard when fragment is loaded
        val imm: InputMethodManager? =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // If nothing has focus, a new unattached View is used so focusView is non-null for the
        // hide call.
        var focusView = activity?.currentFocus
        if (focusView == null) {
            focusView = View(activity)
        }
        imm?.hideSoftInputFromWindow(focusView.windowToken, 0)

        //Setting values from language dict
        txtTitle.text=App.hashMap.get(resources.getString(R.string.myPractices))
        bStartVisit.text=App.hashMap.get(resources.getString(R.string.requestVisit))
        lblAdd.text=App.hashMap.get(resources.getString(R.string.add))
        return view
    }

    private fun loadData() {
        with(recyclerView) {
            // The layout manager is set again on every call, including each resume.
            layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }
            // The fetch runs on the io scheduler and delivers on the main thread. Each call adds
            // one more disposable, and all of them are held until onDestroy.
            disposable?.add(
                providerListViewModel
                    .getUserParentProviders()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { providers ->
                            practiceList = providers
                            // A success swaps in a new adapter, so the whole list redraws. A
                            // failure is only logged, and the previous adapter stays in place.
                            adapter =
                                ProviderRecyclerViewAdapter(
                                    context,
                                    practiceList!!
                                )
                        }, { error ->
                            Timber.w(error)
                        }
                    )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(removeProvider: EventRemoveProvider) {
        // The confirmation reads as the "sure to remove" text, the provider name, then the "from
        // your practices" text, separated by spaces.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(App.hashMap.get(resources.getString(R.string.removePractice)))
        builder.setMessage(
            App.hashMap.get(resources.getString(R.string.sureToRemove))
                .plus(" ")
                .plus(removeProvider.provider.providerName)
                .plus(" ")
                .plus(App.hashMap.get(resources.getString(R.string.fromyourpractices)))
        )
        // On Yes, retry(2) resubscribes up to twice, so removal is tried at most three times;
        // after a success the list is reloaded.
        builder.setPositiveButton(App.hashMap.get(resources.getString(R.string.yes))) { _, _ ->
            disposable?.add(
                providerListViewModel.removeProvider(removeProvider.provider)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(2)
                    .subscribe({ loadData() }, { err ->
                        val atpError = try {
                            // Only an HTTP error yields a body string; for other errors s is null
                            // and Gson returns null. Any parse failure is caught and also becomes
                            // null.
                            val s = ((err as? HttpException)?.response()?.errorBody() as? ResponseBody)?.string()
                            Gson().fromJson(s, Array<ATPError>::class.java)
                        } catch (e: Exception) {
                            null
                        }
                        // The message uses the first ATPError description, then the exception's
                        // message, then an empty string. For example, a body of
                        // [{"description":"X"}] shows X. The title uses !!, so a missing
                        // invalidRequest key throws here.
                        alertUser(
                            App.hashMap.get(resources.getString(R.string.invalidRequest))!!,
                            atpError?.firstOrNull()?.description ?: err.localizedMessage ?: ""
                        )
                           })
            )

        }
        // No only closes the dialog.
        builder.setNegativeButton(App.hashMap.get(resources.getString(R.string.no))) { _, _ -> }
        val dialog = builder.create()
        dialog.show()

    }

    /**
     * A dialog with one button, used for removal errors.
     */
    fun alertUser(title: String, message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNeutralButton(App.hashMap.get(resources.getString(R.string.okayNew))) { _, _ -> }
        // The neutral button only closes the dialog.
        val dialog = builder.create()
        dialog.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(editProvider: EventEditProvider) {
        val intent = Intent(activity, EditProviderActivity::class.java)
        // The provider is passed under "EXTRA_PROVIDER", so EditProviderActivity must read the
        // same key. putExtra requires the value to be Serializable or Parcelable.
        intent.putExtra("EXTRA_PROVIDER", editProvider.provider)
        startActivity(intent)
    }


    private fun startAddProvider() {
        val intent = Intent(activity, AddProviderActivity::class.java)
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMakePhoneCall) {
        // ACTION_CALL dials straight away, without opening the dialer, and needs the CALL_PHONE
        // permission.
        val intent = Intent(Intent.ACTION_CALL).apply {
            data = Uri.parse("tel:" + event.phoneNumber)
        }
        if (activity != null && ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startActivity(intent)
        } else {
            // This branch only asks for the permission, with request code 1; it does not place the
            // call.
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 1)
        }
    }

    override fun onDestroy() {
        // Disposing cancels any load or removal still pending, so no callback touches the fragment
        // after it is destroyed.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop keep each onMessageEvent active only while
        // the fragment is started. Events posted while it is stopped are not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * EventProviderAdded is received but no action is taken; a newly added provider appears
     * through the onResume reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(provider: EventProviderAdded) {
    }
}
