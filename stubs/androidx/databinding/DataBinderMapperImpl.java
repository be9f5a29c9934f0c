// Stands in for the class the data-binding compiler generates: this app has no binding layouts, so it maps none.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
}
