{
 "updateTime": {"value": "2014-05-10T12:00:00Z"},
 "temperature": {"value": "21"},
 "feelsLike": {"value": "21"},
 "sky": {"clouds": {"value": "overcast"}, "description": {"value": "Thunderstorm"}, "precipitation": {"mode": "rain", "intensity": "heavy"}},
 "wind": {"speed": {"value": "9"}, "direction": {"value": "240"}, "gusts": {"value": "17"}}
}
