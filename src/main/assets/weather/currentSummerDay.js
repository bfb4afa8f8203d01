{
 "updateTime": {"value": "2014-05-10T12:00:00Z"},
 "temperature": {"value": "27"},
 "feelsLike": {"value": "28"},
 "sky": {"clouds": {"value": "fair"}, "description": {"value": "Sunny"}, "precipitation": {"mode": "no"}},
 "wind": {"speed": {"value": "2"}, "direction": {"value": "200"}}
}
