/*
 * Keeps the current-card form and a CurrentCard model in two-way sync through dirty bits. Bit 0x1
 * marks a new card from setCurrentCard, and bit 0x2 marks a full refresh from invalidateAll; both
 * schedule executeBindings. That method copies the card's five strings into the name, number, CCV,
 * expiration and billing-zip fields, and it attaches text watchers only on a full refresh. Those
 * watchers call the inverse listeners, which write each field's text straight into the current
 * card without setting a dirty bit, so typing updates the model without a rebind. After
 * construction, mDirtyFlags is read and written only inside synchronized(this) blocks.
 */
package com.renrovel.anytimetelemedicine.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.renrovel.anytimetelemedicine.R;
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard;

public class ActivityCurrentCardBindingImpl extends ActivityCurrentCardBinding  {

    /**
     * There are no included sub-layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Fills slots 6 to 22 of the bindings array by view id. Slot 0 and slots 1 to 5 are not
        // listed, so mapBindings finds the root and the five edit fields through the binding tags
        // on those views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbarCC, 6);
        sViewsWithIds.put(R.id.txtCancelCC, 7);
        sViewsWithIds.put(R.id.header, 8);
        sViewsWithIds.put(R.id.txtTitle, 9);
        sViewsWithIds.put(R.id.bClose, 10);
        sViewsWithIds.put(R.id.stepper, 11);
        sViewsWithIds.put(R.id.ccIndeterminateBar, 12);
        sViewsWithIds.put(R.id.name, 13);
        sViewsWithIds.put(R.id.cardNumber, 14);
        sViewsWithIds.put(R.id.ccCCVLabel, 15);
        sViewsWithIds.put(R.id.textExpiration, 16);
        sViewsWithIds.put(R.id.textZip, 17);
        sViewsWithIds.put(R.id.ccTxtVisitFee, 18);
        sViewsWithIds.put(R.id.dividerBottom, 19);
        sViewsWithIds.put(R.id.bottomBox, 20);
        sViewsWithIds.put(R.id.bEditCreditCardInfo, 21);
        sViewsWithIds.put(R.id.ccBtnCall, 22);
    }
    /**
     * Taken from slot 0 of the bindings array. It is kept only so its tag can be cleared;
     * executeBindings never touches it.
     */
    @NonNull
    private final android.widget.LinearLayout rootLayout;
    // Inverse Binding Event Handlers
    private InverseBindingListener ccBillingandroidTextAttrChanged = new InverseBindingListener() {
        // Runs on every text change once setTextWatcher has attached this listener. If no card is
        // set, the edit is simply dropped.
        @Override
        public void onChange() {
            // write ccBilling's text back to currentCard.cardBillingZip
            String textString = TextViewBindingAdapter.getTextString(ccBilling);
            // Reads the field into a local so the null check and the setter act on the same card,
            // even if setCurrentCard replaces it in between.
            CurrentCard currentCard = mCurrentCard;
            if (currentCard != null) {
                currentCard.setCardBillingZip(textString);
            }
        }
    };
    /**
     * The typed CCV goes to setCardCCV. No dirty bit is set, so the field is not re-filled from
     * the model afterwards.
     */
    private InverseBindingListener ccCCVandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // write ccCCV's text back to currentCard.cardCCV
            String textString = TextViewBindingAdapter.getTextString(ccCCV);
            CurrentCard currentCard = mCurrentCard;
            if (currentCard != null) {
                currentCard.setCardCCV(textString);
            }
        }
    };
    private InverseBindingListener ccExpirationandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // write ccExpiration's text back to currentCard.cardExpiration
            String textString = TextViewBindingAdapter.getTextString(ccExpiration);
            CurrentCard currentCard = mCurrentCard;
            if (currentCard != null) {
                currentCard.setCardExpiration(textString);
            }
        }
    };
    /**
     * The same write-back path for the name field, guarded by the same null check on the card.
     */
    private InverseBindingListener ccNameandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // write ccName's text back to currentCard.cardName
            String textString = TextViewBindingAdapter.getTextString(ccName);
            CurrentCard currentCard = mCurrentCard;
            if (currentCard != null) {
                currentCard.setCardName(textString);
            }
        }
    };
    private InverseBindingListener ccNumberandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // write ccNumber's text back to currentCard.cardCC
            String textString = TextViewBindingAdapter.getTextString(ccNumber);
            CurrentCard currentCard = mCurrentCard;
            if (currentCard != null) {
                currentCard.setCardCC(textString);
            }
        }
    };

    /**
     * mapBindings walks the root and fills a 23-slot array: slot 0 holds the root, slots 1 to 5
     * the five edit fields, and slots 6 to 22 the views listed in sViewsWithIds.
     */
    public ActivityCurrentCardBindingImpl(
            @NonNull androidx.databinding.DataBindingComponent bindingComponent,
            @NonNull View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }

    private ActivityCurrentCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Passes 0 observable fields, which matches onFieldChange never reporting a change. Each
        // cast reads its own slot, for example ccName from slot 1 and ccNumber from slot 2, so
        // this order must match both the base constructor's parameters and sViewsWithIds.
        super(bindingComponent, root, 0
                , (android.widget.ImageView) bindings[10]
                , (android.widget.Button) bindings[21]
                , (android.widget.LinearLayout) bindings[20]
                , (android.widget.TextView) bindings[14]
                , (android.widget.EditText) bindings[5]
                , (android.widget.Button) bindings[22]
                , (android.widget.EditText) bindings[3]
                , (android.widget.TextView) bindings[15]
                , (android.widget.EditText) bindings[4]
                , (android.widget.ProgressBar) bindings[12]
                , (android.widget.EditText) bindings[1]
                , (android.widget.EditText) bindings[2]
                , (android.widget.TextView) bindings[18]
                , (android.view.View) bindings[19]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
                , (android.widget.TextView) bindings[13]
                , (com.renrovel.anytimetelemedicine.utilities.CustomCompoundStepper) bindings[11]
                , (android.widget.TextView) bindings[16]
                , (android.widget.TextView) bindings[17]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
                , (com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview) bindings[7]
                , (com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView) bindings[9]
                );
        // Clears the tags that mapBindings used to find the tagged views.
        this.ccBilling.setTag(null);
        this.ccCCV.setTag(null);
        this.ccExpiration.setTag(null);
        this.ccName.setTag(null);
        this.ccNumber.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Links this binding to the root view so a lookup from the root returns it.
        setRootTag(root);
        // Sets the full-refresh bit and schedules the first executeBindings, which fills the
        // fields and attaches the watchers.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so it replaces the initial all-ones value and any
                // pending 0x1 with just 0x2. The text refresh still runs, because the 0x3 mask in
                // executeBindings includes 0x2.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true from construction until the first executeBindings clears the flags, and
            // again after each setCurrentCard until the next pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the only variable id this binding accepts. Any other id returns false and changes
        // nothing. Passing an object that is not a CurrentCard with id 1 fails the cast with a
        // ClassCastException.
        if (1 == variableId) {
            setCurrentCard((com.renrovel.anytimetelemedicine.repository.model.CurrentCard) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCurrentCard(@Nullable com.renrovel.anytimetelemedicine.repository.model.CurrentCard CurrentCard) {
        // Stores the card before setting the bit, so the scheduled pass reads the new value.
        this.mCurrentCard = CurrentCard;
        synchronized(this) {
            // ORs in 0x1 so a pending 0x2 survives. Example: flags 0x2 become 0x3, and the next
            // pass both re-fills the texts and reattaches the watchers.
            mDirtyFlags |= 0x1L;
        }
        // Notifies property-change listeners on this binding under id 1, before the rebind runs.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so changes made to the card elsewhere reach the views
        // only on the next setCurrentCard or invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes a snapshot and clears the flags under the lock. A setCurrentCard that arrives
            // during the view updates then sets a fresh bit and gets its own pass instead of being
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String javaLangStringCardExpiration = null;
        java.lang.String javaLangStringCardBillingZip = null;
        java.lang.String javaLangStringCardCC = null;
        java.lang.String javaLangStringCardCCV = null;
        java.lang.String javaLangStringCardName = null;
        // Reads the card once so the null check and all five getters see the same object.
        com.renrovel.anytimetelemedicine.repository.model.CurrentCard currentCard = mCurrentCard;

        // Passes on either bit. Example: after setCurrentCard the flags are 0x1, which passes here
        // but fails the 0x2 test further down.
        if ((dirtyFlags & 0x3L) != 0) {

                // With a null card all five strings stay null, and the fields are then set to null
                // text.
                if (currentCard != null) {
                    // read currentCard.cardExpiration
                    javaLangStringCardExpiration = currentCard.getCardExpiration();
                    // read currentCard.cardBillingZip
                    javaLangStringCardBillingZip = currentCard.getCardBillingZip();
                    // read currentCard.cardCC
                    javaLangStringCardCC = currentCard.getCardCC();
                    // read currentCard.cardCCV
                    javaLangStringCardCCV = currentCard.getCardCCV();
                    // read currentCard.cardName
                    javaLangStringCardName = currentCard.getCardName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // From the second pass on, the watchers are already attached, so setting the text can
            // fire the inverse listeners; TextViewBindingAdapter.setText leaves a field alone when
            // it already shows the same text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccBilling, javaLangStringCardBillingZip);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccCCV, javaLangStringCardCCV);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccExpiration, javaLangStringCardExpiration);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccName, javaLangStringCardName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.ccNumber, javaLangStringCardCC);
        }
        // Only a full refresh attaches the watchers. The first pass after construction has 0x2
        // set, so the watchers are in place before any user edit, and setCurrentCard alone never
        // reattaches them.
        if ((dirtyFlags & 0x2L) != 0) {

            // The three callback slots are null and only the inverse listener is passed, so each
            // change goes straight to the matching onChange.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.ccBilling, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, ccBillingandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.ccCCV, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, ccCCVandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.ccExpiration, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, ccExpirationandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.ccName, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, ccNameandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.ccNumber, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, ccNumberandroidTextAttrChanged);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
