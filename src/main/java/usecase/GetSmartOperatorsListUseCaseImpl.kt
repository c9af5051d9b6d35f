package usecase

import api.ApiService
import app.model.OperatorModelEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject

/** The smart operators from the backend; their list arrives as a JSON string in data. */
class GetSmartOperatorsListUseCaseImpl @Inject constructor(private val api: ApiService) {
    suspend operator fun invoke(): List<OperatorModelEntity> =
        Gson().fromJson(api.getSmartOperators().data, object : TypeToken<List<OperatorModelEntity>>() {}.type)
}
