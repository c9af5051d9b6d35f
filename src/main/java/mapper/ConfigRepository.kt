package mapper

import api.ApiService
import javax.inject.Inject
import local.LocalDataSource
import remote.ConfigLoader

/** The config's repository; its data source loads the config from the backend. */
class ConfigRepository @Inject constructor(api: ApiService, localDataSource: LocalDataSource) {
    val dataSource = ConfigLoader(api, localDataSource, this)
}
