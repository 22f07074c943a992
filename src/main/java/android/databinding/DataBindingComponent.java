package android.databinding;

/**
 * What the data-binding compiler generates for an app without instance binding adapters: an empty
 * component interface (every binding adapter of this app is static).
 */
public interface DataBindingComponent {
}
