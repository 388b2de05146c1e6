// Stand-in for the data-binding compiler's generated androidx.databinding.DataBinderMapperImpl: DataBindingUtil's mapper, merging the app's mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.renrovel.anytimetelemedicine.DataBinderMapperImpl());
    }
}
