/*
 * Gives typed access to the views of the current-card screen layout and holds its one bound
 * variable, a CurrentCard. Every view field is final and set once by the constructor, so a
 * subclass must pass the views in exactly the parameter order. The static inflate and bind methods
 * go through ViewDataBinding with R.layout.activity_current_card, and the library picks the
 * concrete subclass. Callers then supply the card through setCurrentCard and reach the views
 * through the public fields.
 */
package com.renrovel.anytimetelemedicine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.renrovel.anytimetelemedicine.R;
import com.renrovel.anytimetelemedicine.repository.model.CurrentCard;
import com.renrovel.anytimetelemedicine.util.custom_ui.OpenSansTextView;
import com.renrovel.anytimetelemedicine.util.custom_ui.RobotoTextview;
import com.renrovel.anytimetelemedicine.utilities.CustomCompoundStepper;

public abstract class ActivityCurrentCardBinding extends ViewDataBinding {
  @NonNull
  public final ImageView bClose;

  @NonNull
  public final Button bEditCreditCardInfo;

  @NonNull
  public final LinearLayout bottomBox;

  @NonNull
  public final TextView cardNumber;

  @NonNull
  public final EditText ccBilling;

  @NonNull
  public final Button ccBtnCall;

  @NonNull
  public final EditText ccCCV;

  @NonNull
  public final TextView ccCCVLabel;

  @NonNull
  public final EditText ccExpiration;

  @NonNull
  public final ProgressBar ccIndeterminateBar;

  @NonNull
  public final EditText ccName;

  @NonNull
  public final EditText ccNumber;

  @NonNull
  public final TextView ccTxtVisitFee;

  @NonNull
  public final View dividerBottom;

  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final TextView name;

  @NonNull
  public final CustomCompoundStepper stepper;

  @NonNull
  public final TextView textExpiration;

  @NonNull
  public final TextView textZip;

  @NonNull
  public final ConstraintLayout toolbarCC;

  @NonNull
  public final RobotoTextview txtCancelCC;

  @NonNull
  public final OpenSansTextView txtTitle;

  /**
   * Holds the last card given to setCurrentCard and stays null until one is set; subclasses read
   * it both when filling the fields and when writing edits back.
   */
  @Bindable
  protected CurrentCard mCurrentCard;

  /**
   * _localFieldCount tells the base class how many observable fields it tracks. The view arguments
   * are stored as given, so a view passed in the wrong slot ends up in the wrong field without any
   * check.
   */
  protected ActivityCurrentCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView bClose, Button bEditCreditCardInfo, LinearLayout bottomBox, TextView cardNumber,
      EditText ccBilling, Button ccBtnCall, EditText ccCCV, TextView ccCCVLabel,
      EditText ccExpiration, ProgressBar ccIndeterminateBar, EditText ccName, EditText ccNumber,
      TextView ccTxtVisitFee, View dividerBottom, ConstraintLayout header, TextView name,
      CustomCompoundStepper stepper, TextView textExpiration, TextView textZip,
      ConstraintLayout toolbarCC, RobotoTextview txtCancelCC, OpenSansTextView txtTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bClose = bClose;
    this.bEditCreditCardInfo = bEditCreditCardInfo;
    this.bottomBox = bottomBox;
    this.cardNumber = cardNumber;
    this.ccBilling = ccBilling;
    this.ccBtnCall = ccBtnCall;
    this.ccCCV = ccCCV;
    this.ccCCVLabel = ccCCVLabel;
    this.ccExpiration = ccExpiration;
    this.ccIndeterminateBar = ccIndeterminateBar;
    this.ccName = ccName;
    this.ccNumber = ccNumber;
    this.ccTxtVisitFee = ccTxtVisitFee;
    this.dividerBottom = dividerBottom;
    this.header = header;
    this.name = name;
    this.stepper = stepper;
    this.textExpiration = textExpiration;
    this.textZip = textZip;
    this.toolbarCC = toolbarCC;
    this.txtCancelCC = txtCancelCC;
    this.txtTitle = txtTitle;
  }

  /**
   * Subclasses store the card and schedule a rebind. Null is accepted and leaves the bound fields
   * with null text.
   */
  public abstract void setCurrentCard(@Nullable CurrentCard currentCard);

  @Nullable
  public CurrentCard getCurrentCard() {
    return mCurrentCard;
  }

  /**
   * Uses the default binding component. A non-null root with attachToRoot false lets the parent
   * supply layout params without adding the view to it.
   */
  @NonNull
  public static ActivityCurrentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Both inflate paths end in inflateInternal with the same layout resource; they differ only in
   * the parent and attach arguments.
   */
  @NonNull
  @Deprecated
  public static ActivityCurrentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCurrentCardBinding>inflateInternal(inflater, R.layout.activity_current_card, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root view gets no layout params from a container.
   */
  @NonNull
  public static ActivityCurrentCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCurrentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCurrentCardBinding>inflateInternal(inflater, R.layout.activity_current_card, null, false, component);
  }

  /**
   * Wraps a view that is already inflated rather than inflating a new one.
   */
  public static ActivityCurrentCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast relies on the view coming from activity_current_card.
   */
  @Deprecated
  public static ActivityCurrentCardBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityCurrentCardBinding)bind(component, view, R.layout.activity_current_card);
  }
}
