{
 "updateTime": {"value": "2014-05-10T12:00:00Z"},
 "temperature": {"value": "11"},
 "feelsLike": {"value": "9"},
 "sky": {"clouds": {"value": "partlyCloudy"}, "description": {"value": "Partly cloudy"}, "precipitation": {"mode": "no"}},
 "wind": {"speed": {"value": "4"}, "direction": {"value": "260"}}
}
