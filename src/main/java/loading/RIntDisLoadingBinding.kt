package loading

/** The disconnect loading dialog's binding, under the name MainActivity declares it with. */
typealias RIntDisLoadingBinding = databinding.RIntDisLoadingDialogBinding
