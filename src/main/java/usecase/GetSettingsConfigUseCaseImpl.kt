package usecase

import javax.inject.Inject
import mapper.ConfigRepository

/** Gives the splash the config repository whose data source fetches the backend's config. */
class GetSettingsConfigUseCaseImpl @Inject constructor(val repository: ConfigRepository)
