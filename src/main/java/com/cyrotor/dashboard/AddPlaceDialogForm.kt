package com.cyrotor.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyrotor.dashboard.domain.Fix
import com.cyrotor.dashboard.domain.SavedPlace
import com.cyrotor.dashboard.domain.popularCitiesCoordinates
import com.cyrotor.dashboard.ui.StaticMap
import com.cyrotor.dashboard.ui.getColors
import com.cyrotor.dashboard.ui.uiText
import java.util.Locale
import kotlin.math.cos
import kotlin.math.pow

/**
 * The add-destination form: a name, coordinates typed or taken from the GPS, a city or a map pin,
 * and a radius. A blank name or coordinates that do not parse are not saved.
 */
internal class AddPlaceDialogForm(
    private val nameState: MutableState<String>,
    private val currentFix: Fix?,
    private val latTextState: MutableState<String>,
    private val lonTextState: MutableState<String>,
    private val showCityPickerState: MutableState<Boolean>,
    private val showPinPickerState: MutableState<Boolean>,
    private val radiusTextState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (SavedPlace) -> Unit,
) : @Composable () -> Unit {
    private fun setCoordinates(latitude: Double, longitude: Double) {
        latTextState.value = String.format(Locale.US, "%.6f", latitude)
        lonTextState.value = String.format(Locale.US, "%.6f", longitude)
    }

    @Composable
    override fun invoke() {
        val latitude = latTextState.value.trim().toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
        val longitude = lonTextState.value.trim().toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
        val radius = radiusTextState.value.trim().toDoubleOrNull()?.takeIf { it in 10.0..5_000.0 }
        val valid = nameState.value.isNotBlank() && latitude != null && longitude != null && radius != null
        Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(uiText("Add destination"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(nameState.value, { nameState.value = it.take(40) }, label = { Text(uiText("Place name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(latTextState.value, { latTextState.value = it }, label = { Text("Latitude") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                OutlinedTextField(lonTextState.value, { lonTextState.value = it }, label = { Text("Longitude") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(enabled = currentFix != null, onClick = { currentFix?.let { setCoordinates(it.latitude, it.longitude) } }) {
                    Text(uiText("Use current GPS location"))
                }
                OutlinedButton(onClick = { showCityPickerState.value = !showCityPickerState.value; showPinPickerState.value = false }) {
                    Text(uiText("Choose from city"))
                }
                OutlinedButton(onClick = { showPinPickerState.value = !showPinPickerState.value; showCityPickerState.value = false }) {
                    Text(uiText("Pick pin on map"))
                }
            }
            if (showCityPickerState.value) CityPicker()
            if (showPinPickerState.value) PinPicker(latitude ?: currentFix?.latitude ?: popularCitiesCoordinates.first().latitude,
                longitude ?: currentFix?.longitude ?: popularCitiesCoordinates.first().longitude)
            OutlinedTextField(radiusTextState.value, { radiusTextState.value = it.filter(Char::isDigit).take(4) }, label = { Text("Radius (m)") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(uiText("Cancel")) }
                Button(enabled = valid, onClick = {
                    onSave(SavedPlace(name = nameState.value.trim(), latitude = latitude!!, longitude = longitude!!, radiusMeters = radius!!))
                }) { Text(uiText("Save destination")) }
            }
        }
    }

    @Composable
    private fun CityPicker() {
        var query by remember { mutableStateOf("") }
        val cities = popularCitiesCoordinates.filter { it.name.contains(query.trim(), true) || it.province.contains(query.trim(), true) }
        OutlinedTextField(query, { query = it }, label = { Text(uiText("Search city...")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (cities.isEmpty()) Text(uiText("City not found"))
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
            items(cities.size) { index ->
                val city = cities[index]
                Text(
                    "${city.name} · ${city.province}",
                    modifier = Modifier.fillMaxWidth().clickable {
                        if (nameState.value.isBlank()) nameState.value = city.name
                        setCoordinates(city.latitude, city.longitude)
                        showCityPickerState.value = false
                    }.padding(vertical = 10.dp),
                )
            }
        }
    }

    /** Dragging the map moves the pin under the centre; "Use this pin" takes its coordinates. */
    @Composable
    private fun PinPicker(startLatitude: Double, startLongitude: Double) {
        val zoom = 15
        var pinLatitude by remember { mutableDoubleStateOf(startLatitude) }
        var pinLongitude by remember { mutableDoubleStateOf(startLongitude) }
        val colors = getColors()
        Box(Modifier.fillMaxWidth().height(240.dp).pointerInput(Unit) {
            detectDragGestures { change, drag ->
                change.consume()
                val degreesPerDp = 360.0 / (256.0 * 2.0.pow(zoom))
                pinLongitude = (pinLongitude - drag.x / density * degreesPerDp).coerceIn(-180.0, 180.0)
                pinLatitude = (pinLatitude + drag.y / density * degreesPerDp * cos(Math.toRadians(pinLatitude))).coerceIn(-85.0, 85.0)
            }
        }) {
            StaticMap(Fix(pinLatitude, pinLongitude, 0.0, 0f, 0L), colors.panel, colors.text, colors.muted, colors.accent,
                zoom = zoom, modifier = Modifier.fillMaxWidth().height(240.dp))
        }
        Text(String.format(Locale.US, "%.6f, %.6f", pinLatitude, pinLongitude))
        OutlinedButton(onClick = { setCoordinates(pinLatitude, pinLongitude); showPinPickerState.value = false }) { Text(uiText("Use this pin")) }
    }
}
