/*
 * Lists practices in a RecyclerView and lets the user add one to their own providers. Rows found
 * in myProviders appear grey, disabled and checked. Tapping any other row asks for confirmation,
 * then loads the parent user, fills the practice in for that user and saves it as a provider. A
 * saved, non-null provider starts an insurance lookup by practice code, goes into myProviders and
 * into the tapped row, becomes the selection, and triggers an emission of true on publishSubject.
 * Every subscription is added to disposable.
 */
package com.renrovel.anytimetelemedicine.view.patient

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.telephony.PhoneNumberUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renrovel.anytimetelemedicine.App
import com.renrovel.anytimetelemedicine.R
import com.renrovel.anytimetelemedicine.repository.model.ProviderDisplayModel
import com.renrovel.anytimetelemedicine.repository.model.UserParent
import com.renrovel.anytimetelemedicine.view.patient.providers.AddProviderActivity
import com.renrovel.anytimetelemedicine.view.patient.registration.RegClinicianActivity
import com.renrovel.anytimetelemedicine.viewmodel.ParentInfoViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale

/**
 * dataset is changed in place by replaceData and by a successful add, so the list object passed in
 * changes too.
 */
class PracticeSearchAdapter(
    private var dataset: MutableList<ProviderDisplayModel>,
    private val context: Context,
    private val parentInfoViewModel: ParentInfoViewModel,
    private var myProviders: MutableList<ProviderDisplayModel>
) : RecyclerView.Adapter<PracticeSearchAdapter.ViewHolder>() {

    /**
     * Position of the row added last, or -1 when none; replaceData resets it together with
     * selectedPractice.
     */
    var selectedItem = -1
    lateinit var userParent: UserParent
    var selectedPractice: ProviderDisplayModel? = null
    /**
     * Emits true each time a practice has been added; this class never emits false on it or
     * completes it.
     */
    var publishSubject: PublishSubject<Boolean> = PublishSubject.create()
    var disposable = CompositeDisposable()

    /**
     * Copies the new items into the same list object and clears the selection, because old
     * positions no longer apply. An empty list simply empties the view.
     */
    fun replaceData(dataset: List<ProviderDisplayModel>) {
        selectedItem = -1
        selectedPractice = null
        this.dataset.clear()
        this.dataset.addAll(dataset)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = dataset.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.content_practice_add, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: ProviderDisplayModel = dataset[position]
        // Runs first because it may set existingProvider, which the checkbox, background and
        // enabled state below all read.
        setExistingProvider(item, holder)
        holder.practiceAddress1.visibility = View.GONE
        holder.practiceName.text = "${item.providerName}"
        holder.practiceAddress1.text = item.providerAddress1
        holder.practicePhoneNumber.text = item.providerPhone.toFormattedPhoneNumber()
        holder.addPracticeCheckbox.isChecked = item.existingProvider
        if (item.existingProvider) holder.main.setBackgroundResource(R.color.grey)
        else holder.main.setBackgroundResource(R.color.colorWhite)
        // Only the inner layout is disabled. The click listener is on the root view, so taps are
        // filtered by the existingProvider check inside it.
        holder.main.isEnabled = !item.existingProvider

        holder.view.setOnClickListener {
            if (!item.existingProvider) {
                // Re-reads the row at its bound position and checks membership again, since
                // myProviders may have gained this practice after binding.
                val item: ProviderDisplayModel = dataset[position];
                setExistingProvider(item, holder)
                if (!item.existingProvider) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(App.hashMap[context.resources.getString(R.string.addPractice)]!!)
                    builder.setMessage(App.hashMap[context.resources.getString(R.string.areyousure)]!!+" ${item.providerName} "+ App.hashMap[context.resources.getString(R.string.toyourpractices)]!!)
                    builder.setPositiveButton(App.hashMap[context.resources.getString(R.string.yes)]!!) { dialog, which ->
                        run {
                            // retry(2) resubscribes up to two more times on error. A final error
                            // goes to an empty handler, so nothing changes and no message is
                            // shown.
                            disposable.add(
                                parentInfoViewModel.getUserParent()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread()).retry(2)
                                    .subscribe({ result ->
                                        userParent = result
                                        // Turns the record into an approved, non-primary provider
                                        // of the loaded user before saving. The item inside
                                        // dataset is changed directly.
                                        item.parentUserIdentityId = userParent.userIdentityId
                                        item.patientId = 0
                                        item.primary = false
                                        item.approved = true
                                        item.userParentId = userParent.id
                                        disposable.add(
                                            parentInfoViewModel.addProvider(item)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread()).retry(2)
                                                .subscribe({
                                                    // Only a non-null saved provider updates the list.
                                                    // The insurance lookup below is started but not
                                                    // awaited, so the row updates before
                                                    // RegClinicianActivity.isInsurance is set.
                                                    if (it != null) {
                                                        //set insurance
                                                        disposable.add(
                                                            parentInfoViewModel.getPracticeByPromoCode(item.practiceCode)
                                                                .subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread()).retry(2)
                                                                .subscribe({
                                                                    // A null isInsuranceNeeded leaves the static flag as
                                                                    // it was.
                                                                    if (it.isInsuranceNeeded != null) {
                                                                        RegClinicianActivity.isInsurance = it.isInsuranceNeeded!!
                                                                    }
                                                                },{

                                                                })
                                                        )
                                                        // Marking it existing and adding it to myProviders
                                                        // makes the next bind show it grey and disabled.
                                                        it.existingProvider = true
                                                        myProviders.add(it)
                                                        // Guards against a list that shrank since binding:
                                                        // position 3 is written only when the size is at
                                                        // least 4.
                                                        if (dataset.size > position) dataset.set(position, it)
                                                        selectedItem = position
                                                        selectedPractice = it
                                                        notifyDataSetChanged()
                                                        publishSubject.onNext(true)
                                                    }
                                                }, {

                                                })
                                        )
                                    }, {

                                    })
                            )
                            // Runs as soon as the chain is started, before any of its results
                            // arrive.
                            AddProviderActivity.temp = ""
                        }
                    }
                    builder.setNegativeButton(App.hashMap[context.resources.getString(R.string.no)]!!) { dialog, which -> }
                    val dialog: AlertDialog = builder.create()
                    dialog.show()
                }
            }
        }
        // Cleared first so that a recycled holder doesn't keep the previous row's logo when
        // decoding fails.
        holder.practiceLogo.setImageDrawable(null)
        try {
            // Base64 flag 0 is DEFAULT. Any decode failure, including a missing profile or logo,
            // is caught below and leaves the logo view empty.
            val imageBytes = Base64.decode(item.practiceProfile.logoFileData, 0)
            val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // The logo is scaled to a quarter of the screen width, keeping its aspect ratio.
            holder.practiceLogo.setImageBitmap(image.resizeByWidth((0.25 * 1.getScreenWidth()).toInt()))
            holder.practiceLogo.invalidate()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Membership uses ProviderDisplayModel's equals. This only ever sets existingProvider to true.
     * For other providers it re-enables the checkbox with the label Add, since a recycled holder
     * may have been disabled.
     */
    private fun setExistingProvider(provider: ProviderDisplayModel, holder: ViewHolder) {
        if(myProviders.contains(provider)) {
            provider.existingProvider = true
            holder.addPracticeCheckbox.isEnabled = false
            holder.addPracticeCheckbox.text = ""
            // Replaces any click listener on the checkbox with one that does nothing.
            holder.addPracticeCheckbox.setOnClickListener{}
        } else {
            holder.addPracticeCheckbox.isEnabled = true
            holder.addPracticeCheckbox.text = "Add"
        }
    }

    /**
     * Looks up each child view once, when the holder is created, so binding doesn't search the
     * layout again.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var practiceName: TextView = view.findViewById(R.id.practiceContentName)
        var practiceAddress1: TextView = view.findViewById(R.id.practiceAddress1)
        var main: ConstraintLayout = view.findViewById(R.id.main)
        var practicePhoneNumber: TextView = view.findViewById(R.id.practicePhone)
        var practiceLogo: ImageView = view.findViewById(R.id.practiceLogo)
        var addPracticeCheckbox: CheckBox = view.findViewById(R.id.addPracticeCheckbox)
    }

}

/**
 * Height follows from the target width and the bitmap's width-to-height ratio. Example: a 400x200
 * bitmap resized to width 270 has ratio 2.0 and becomes 270x135. Scaling is done without
 * filtering.
 */
fun Bitmap.resizeByWidth(width: Int): Bitmap {
    val ratio = this.width.toFloat() / this.height.toFloat()
    val height = Math.round(width / ratio)

    return Bitmap.createScaledBitmap(this, width, height, false)
}

/**
 * Mirror of resizeByWidth: a 400x200 bitmap resized to height 100 has ratio 0.5 and becomes
 * 200x100.
 */
fun Bitmap.resizeByHeight(height: Int): Bitmap {
    val ratio = this.height.toFloat() / this.width.toFloat()
    val width = Math.round(height / ratio)

    return Bitmap.createScaledBitmap(this, width, height, false)
}

/**
 * The receiver is ignored. The result is the full display width in pixels from the system
 * resources; on a 1080-pixel-wide screen, binding sizes the logo to 270.
 */
fun Int.getScreenWidth(): Int {
    return Resources.getSystem().displayMetrics.widthPixels
}
/**
 * Uses the device locale's country code as the default region when formatting.
 */
fun String.toFormattedPhoneNumber():String{
    return PhoneNumberUtils.formatNumber(this, Locale.getDefault().country)
}
