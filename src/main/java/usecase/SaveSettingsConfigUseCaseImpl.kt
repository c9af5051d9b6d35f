/*
 * Saves a ConfigBundle by handing it to the injected LocalDataSource and returning whatever
 * saveConfig returns.
 */
package usecase

import javax.inject.Inject
import local.LocalDataSource
import model.ConfigBundle

class SaveSettingsConfigUseCaseImpl @Inject constructor(private val localDataSource: LocalDataSource) {
    operator fun invoke(config: ConfigBundle) = localDataSource.saveConfig(config)
}
