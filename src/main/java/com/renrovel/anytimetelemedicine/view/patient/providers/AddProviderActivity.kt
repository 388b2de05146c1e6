/*
 * Screen for finding a practice by its code. On start it blocks touches while it loads the user's
 * existing providers. When the load finishes it builds the search adapter with those providers and
 * wires up the text field and the list. Typing three or more characters sends a code search
 * stamped with the current UTC minute and the language, and the results replace the list. Clearing
 * the text restores the instruction labels and empties the list. Closing the screen posts an event
 * with a blank provider before finishing. All Rx subscriptions are collected in one
 * CompositeDisposable.
 */
package com.renrovel.anytimetelemedicine.view.patient.providers

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.repository.model.SearchPractice
import com.renrovel.anytimetelemedicine.view.patient.PracticeSearchAdapter
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModel
import com.renrovel.anytimetelemedicine.viewmodel.ProviderListViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class AddProviderActivity : AppCompatActivity() {


    lateinit var editSearchPractice: EditText
    lateinit var progressBar: ProgressBar
    lateinit var txtTitle: TextView
    lateinit var lblInstructions: TextView

    private lateinit var parentInfoViewModel: ParentInfoViewModel
    /**
     * Holds the initial provider load and every search subscription made while typing.
     */
    private val disposable = CompositeDisposable()
    private val providerListViewModel = App.injectProviderListViewModelFactory()
    /**
     * Assigned only in the success branch of the provider load, as is practiceAdapter, so neither
     * exists if that load fails.
     */
    private lateinit var myPractices: MutableList<ProviderDisplayModel>
    private lateinit var practiceAdapter: PracticeSearchAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_provider)

        // These are the starting labels, looked up in App.hashMap using the resource string as the
        // key; the same texts come back whenever the search field is cleared.
        findViewById<TextView>(R.id.searchPracticeTitle).setText(App.hashMap[resources.getString(R.string.practiceCodeLabel)])
        findViewById<TextView>(R.id.searchPracticeTitle).setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.searchPracticeTitle1).setText(App.hashMap[resources.getString(R.string.donothaveapracticecode)])
        findViewById<TextView>(R.id.searchPracticeTitle1).setVisibility(View.VISIBLE)

        // Resets the companion value and the shared search flag each time this screen is created.
        temp = ""
        App.FlagSearch = 0
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setCurrentScreen(
                this,
                EditProviderActivity::class.java.name,
                null
        )

        editSearchPractice = findViewById(R.id.editSearchPractice)
        findViewById<ImageView>(R.id.bClose).setOnClickListener {
            // A default, empty ProviderDisplayModel is posted on close, so listeners still get an
            // event even when no practice was added.
            EventBus.getDefault().post(EventProviderAdded(provider = ProviderDisplayModel()))
            finish()
        }
        progressBar = findViewById(R.id.progressBar)
        txtTitle = findViewById(R.id.txtTitle)
        lblInstructions = findViewById(R.id.lblInstructions)


        val factory = App.injectParentInfoViewModelFactory()
        parentInfoViewModel = ViewModelProvider(viewModelStore, factory).get(ParentInfoViewModel::class.java)
        progressBar.visibility = View.VISIBLE
        // Touches stay blocked until the provider load either succeeds or fails; both branches
        // clear the flag and hide the progress bar.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        disposable.add(
                providerListViewModel.getUserParentProviders()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ providers ->
                            progressBar.visibility = View.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            // Every loaded provider is flagged as existing before the list is
                            // handed to the adapter together with an empty search result list.
                            providers.forEach { it.existingProvider = true }
                            myPractices = providers as MutableList<ProviderDisplayModel>
                            practiceAdapter = PracticeSearchAdapter(
                                    mutableListOf(), this, parentInfoViewModel,
                                    myPractices
                            )
                            practiceAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                                override fun onChanged() {
                                }
                            })
                            // The text watcher and the list are wired only here, because both use
                            // practiceAdapter. After a failed load, typing therefore sends no
                            // search and the list stays unset.
                            setupEtSearchPractice()
                            setupRecyclerView()
                        }, {
                            Timber.w(it)
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            progressBar.visibility = View.GONE
                        })
        )
        // Sets the title, instructions and hint from looked-up texts. This runs right after the
        // load has started, not after it completes.
        if (App.hashMap != null) {
            txtTitle.text = App.hashMap[resources.getString(R.string.addPractice)]
            lblInstructions.text = App.hashMap[resources.getString(R.string.practiceCodeLabel)]
            editSearchPractice.hint = App.hashMap[resources.getString(R.string.enterPracticeCode)]
        }
    }

    companion object {
        var temp = ""
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.searchPracticeRecycler).adapter = practiceAdapter
        findViewById<RecyclerView>(R.id.searchPracticeRecycler).layoutManager = LinearLayoutManager(this)
    }

    private fun setupEtSearchPractice() {
        editSearchPractice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Blank text, including spaces only, clears the results and shows both instruction
                // labels again.
                if (p0?.isBlank() == true) {
                    findViewById<TextView>(R.id.searchPracticeTitle).setText(App.hashMap[resources.getString(R.string.practiceCodeLabel)])
                    findViewById<TextView>(R.id.searchPracticeTitle).setVisibility(View.VISIBLE)
                    findViewById<TextView>(R.id.searchPracticeTitle1).setText(App.hashMap[resources.getString(R.string.donothaveapracticecode)])
                    findViewById<TextView>(R.id.searchPracticeTitle1).setVisibility(View.VISIBLE)
                    practiceAdapter.replaceData(emptyList())
                } else {
                    // With fewer than three characters no request is sent and the list keeps
                    // whatever it showed before. For example, deleting from "ABC" down to "AB"
                    // leaves the "ABC" results on screen.
                    if (p0!!.length >= 3) {
                        progressBar.visibility = View.VISIBLE
                        val tz = TimeZone.getTimeZone("UTC")
                        // Formats the current time to the minute with a literal Z suffix; that
                        // suffix matches UTC only because the zone is set on the next line.
                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
                        format.timeZone = tz
                        val date = format.format(Date())
                        val searchPractice = SearchPractice(
                                p0.toString(),
                                date,
                                App.LanguageId,
                                true
                        )
                        // The list is emptied before each request, so the previous results
                        // disappear while the new search runs. Each qualifying keystroke sends its
                        // own request.
                        practiceAdapter.replaceData(emptyList())
                        disposable.add(
                                parentInfoViewModel.getPracticeByCode(searchPractice)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ practices ->
                                            practiceAdapter.replaceData(practices)
                                            progressBar.visibility = View.GONE
                                            // When matches are found, both labels are hidden. When
                                            // none are found, the first label shows the not-found
                                            // text and the second is hidden.
                                            if (practices.isNotEmpty()) {
                                                findViewById<TextView>(R.id.searchPracticeTitle).setText("")
                                                findViewById<TextView>(R.id.searchPracticeTitle).setVisibility(View.GONE)
                                                findViewById<TextView>(R.id.searchPracticeTitle1).setText("")
                                                findViewById<TextView>(R.id.searchPracticeTitle1).setVisibility(View.GONE)
                                            } else {
                                                findViewById<TextView>(R.id.searchPracticeTitle).setText(App.hashMap[resources.getString(R.string.practiceNotFound)])
                                                findViewById<TextView>(R.id.searchPracticeTitle).setVisibility(View.VISIBLE)
                                                findViewById<TextView>(R.id.searchPracticeTitle1).setText("")
                                                findViewById<TextView>(R.id.searchPracticeTitle1).setVisibility(View.GONE)
                                            }
                                        }, {
                                            // On an error only the progress bar is hidden, and the
                                            // list stays empty from the clear made before the
                                            // request.
                                            progressBar.visibility = View.GONE
                                        })
                        )
                    }
                }
            }

        })
    }
}
