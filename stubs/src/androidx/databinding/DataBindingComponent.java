// Stand-in for the data-binding compiler's generated androidx.databinding.DataBindingComponent (the app declares no binding adapters, so it is empty).
package androidx.databinding;

public interface DataBindingComponent {
}
